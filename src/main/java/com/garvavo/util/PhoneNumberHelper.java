/*
 * Normalizes phone-number text by keeping only its digit characters and, when ten or more remain,
 * returning just the last ten.
 */
package com.garvavo.util;

public class PhoneNumberHelper
{
    public static String format(String telephoneNumber)
    {
        // A null input gives an empty string rather than an exception.
        if (null == telephoneNumber)
        {
            return "";
        }

        StringBuilder formattedPhoneNumber = new StringBuilder();

        for (int index = 0; index < telephoneNumber.length(); index ++)
        {
            // Example: "+1 (555) 123-4567" keeps 15551234567, which is eleven digits.
            String currentDigit = String.valueOf(telephoneNumber.charAt(index));

            if (isInteger(currentDigit))
            {
                formattedPhoneNumber.append(currentDigit);
            }
        }

        String phoneNumber = formattedPhoneNumber.toString();

        int length = phoneNumber.length();

        // That eleven-digit example is trimmed to 5551234567. With fewer than ten digits, the
        // result is returned untrimmed, so "123-45" gives "12345".
        if (length >= 10)
        {
            phoneNumber = phoneNumber.substring(length - 10, length);
        }

        return phoneNumber;
    }

    private static boolean isInteger(String possibleInteger)
    {
        try
        {
            Integer.parseInt(possibleInteger);
        }
        catch (NumberFormatException exception)
        {
            return false;
        }

        return true;
    }
}
