/*
 * Looks up localized strings in one fixed resource bundle; a missing key comes back wrapped in
 * exclamation marks.
 */
package com.tortania;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/*
 * Class for easier localisation
 */
public class Messages
{
    private static final String BUNDLE_NAME = "de.tudarmstadt.igem.messages";

    /**
     * Loaded once when the class initializes.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {
    }

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
          // For example, a missing "X" returns "!X!", so the key stays visible.
          return '!' + key + '!';
        }
    }
}
