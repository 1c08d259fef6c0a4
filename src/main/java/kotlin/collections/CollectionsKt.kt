@file:JvmName("CollectionsKt")

package kotlin.collections

/**
 * Gives the size when the iterable is a Collection, otherwise the supplied default. Callers use it
 * as a capacity hint.
 */
public fun <T> collectionSizeOrDefault (iterable: Iterable<T>, default: Int): Int = CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, default)

public fun <T> emptyList (): List<T> = CollectionsKt__CollectionsKt.emptyList()

public fun <T> addAll (collection: MutableCollection<in T>, elements: Array<out T>): Boolean = CollectionsKt__MutableCollectionsKt.addAll(collection, elements)

/**
 * An empty list gives -1.
 */
public fun <T> getLastIndex (list: List<T>): Int = CollectionsKt__CollectionsKt.getLastIndex(list)

public fun <T> addAll (collection: MutableCollection<in T>, elements: Iterable<T>): Boolean = CollectionsKt__MutableCollectionsKt.addAll(collection, elements)

public fun <T> listOf (element: T): List<T> = CollectionsKt__CollectionsJVMKt.listOf(element)

/**
 * Throws ArithmeticException once a running count passes Int.MAX_VALUE.
 */
public fun throwCountOverflow (): Unit = CollectionsKt__CollectionsKt.throwCountOverflow()

/**
 * Throws ArithmeticException once a running index passes Int.MAX_VALUE.
 */
public fun throwIndexOverflow (): Unit = CollectionsKt__CollectionsKt.throwIndexOverflow()

/**
 * Nulls are dropped, so all-null or no arguments give an empty list.
 */
public fun <T> listOfNotNull (vararg elements: T?): List<T> = CollectionsKt__CollectionsKt.listOfNotNull(*elements)

// Default-argument bridge; the mask selects which arguments take their defaults.
public fun `binarySearch$default` (list: List<*>, element: Comparable<*>?, fromIndex: Int, toIndex: Int, mask: Int, marker: Any?): Int = CollectionsKt__CollectionsKt.`binarySearch$default`(list, element, fromIndex, toIndex, mask, marker)

// Default-argument bridge; the mask selects which arguments take their defaults.
public fun `joinTo$default` (iterable: Iterable<*>, buffer: Appendable, separator: CharSequence?, prefix: CharSequence?, postfix: CharSequence?, limit: Int, truncated: CharSequence?, transform: Function1<*, *>?, mask: Int, marker: Any?): Appendable = CollectionsKt___CollectionsKt.`joinTo$default`(iterable, buffer, separator, prefix, postfix, limit, truncated, transform, mask, marker)

// Default-argument bridge; the mask selects which arguments take their defaults.
public fun `joinToString$default` (iterable: Iterable<*>, separator: CharSequence?, prefix: CharSequence?, postfix: CharSequence?, limit: Int, truncated: CharSequence?, transform: Function1<*, *>?, mask: Int, marker: Any?): String = CollectionsKt___CollectionsKt.`joinToString$default`(iterable, separator, prefix, postfix, limit, truncated, transform, mask, marker)

/**
 * Throws NoSuchElementException when empty and IllegalArgumentException when there is more than
 * one element.
 */
public fun <T> single (iterable: Iterable<T>): T = CollectionsKt___CollectionsKt.single(iterable)

/**
 * Returns null for an empty iterable.
 */
public fun <T : Comparable<T>> minOrNull (iterable: Iterable<T>): T? = CollectionsKt___CollectionsKt.minOrNull(iterable)

/**
 * Sorts in place. Equal elements keep their relative order.
 */
public fun <T : Comparable<T>> sort (list: MutableList<T>): Unit = CollectionsKt__MutableCollectionsJVMKt.sort(list)

public fun <T> mutableListOf (vararg elements: T): MutableList<T> = CollectionsKt__CollectionsKt.mutableListOf(*elements)

/**
 * Size 0 gives emptyList(), size 1 a single-element list, and larger lists are returned unchanged.
 */
public fun <T> optimizeReadOnlyList (list: List<T>): List<T> = CollectionsKt__CollectionsKt.optimizeReadOnlyList(list)

public fun <T> plus (collection: Collection<T>, elements: Iterable<T>): List<T> = CollectionsKt___CollectionsKt.plus(collection, elements)

public fun <T> arrayListOf (vararg elements: T): ArrayList<T> = CollectionsKt__CollectionsKt.arrayListOf(*elements)

public fun <T> listOf (vararg elements: T): List<T> = CollectionsKt__CollectionsKt.listOf(*elements)

public fun <T> toList (iterable: Iterable<T>): List<T> = CollectionsKt___CollectionsKt.toList(iterable)

public fun <T> sortWith (list: MutableList<T>, comparator: Comparator<in T>): Unit = CollectionsKt__MutableCollectionsJVMKt.sortWith(list, comparator)

public fun <T> asSequence (iterable: Iterable<T>): Sequence<T> = CollectionsKt___CollectionsKt.asSequence(iterable)

public fun <T> toMutableSet (iterable: Iterable<T>): MutableSet<T> = CollectionsKt___CollectionsKt.toMutableSet(iterable)

public fun <T> toMutableList (collection: Collection<T>): MutableList<T> = CollectionsKt___CollectionsKt.toMutableList(collection)

/**
 * Keeps first-occurrence iteration order. Duplicates collapse to the first one seen.
 */
public fun <T> toSet (iterable: Iterable<T>): Set<T> = CollectionsKt___CollectionsKt.toSet(iterable)
