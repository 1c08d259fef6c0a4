@file:JvmName("ArraysKt")

package kotlin.collections

/**
 * Each function here forwards to the part class holding its body, so callers see one JVM class,
 * ArraysKt.
 */
public fun <T> asList (array: Array<out T>): List<T> = ArraysKt___ArraysJvmKt.asList(array)

// Default-argument bridge; the mask selects which arguments take their defaults.
public fun `copyInto$default` (array: Array<Any?>, destination: Array<Any?>, destinationOffset: Int, startIndex: Int, endIndex: Int, mask: Int, marker: Any?): Array<Any?> = ArraysKt___ArraysJvmKt.`copyInto$default`(array, destination, destinationOffset, startIndex, endIndex, mask, marker)

/**
 * fromIndex is inclusive and toIndex exclusive. The defaults cover the whole array.
 */
public fun <T> fill (array: Array<out T>, element: T, fromIndex: Int = 0, toIndex: Int = array.size): Unit = ArraysKt___ArraysJvmKt.fill(array, element, fromIndex, toIndex)

// Default-argument bridge; the mask selects which arguments take their defaults.
public fun `fill$default` (array: IntArray, element: Int, fromIndex: Int, toIndex: Int, mask: Int, marker: Any?): Unit = ArraysKt___ArraysJvmKt.`fill$default`(array, element, fromIndex, toIndex, mask, marker)

/**
 * Equals size - 1, so an empty array gives -1.
 */
public fun <T> getLastIndex (array: Array<out T>): Int = ArraysKt___ArraysKt.getLastIndex(array)

/**
 * Throws when the array is empty or has more than one element. singleOrNull returns null in both
 * cases instead.
 */
public fun single (array: CharArray): Char = ArraysKt___ArraysKt.single(array)

public fun <T> singleOrNull (array: Array<out T>): T? = ArraysKt___ArraysKt.singleOrNull(array)

public fun <T> toList (array: Array<out T>): List<T> = ArraysKt___ArraysKt.toList(array)

public fun <T> toMutableList (array: Array<out T>): List<T> = ArraysKt___ArraysKt.toMutableList(array)

public fun <T> sortedWith (array: Array<out T>, comparator: Comparator<in T>): List<T> = ArraysKt___ArraysKt.sortedWith(array, comparator)
