/*
 * Translates between numeric input-type codes given as strings and Android InputType bit flags.
 * inputTypeFlags builds the flags for an editable field from a code and a password switch, and
 * describeInputType turns a flag value back into a readable label for logging. The two methods
 * share no state.
 */
package com.braririx.iviewercore.util;

import android.text.InputType;

public final class InputTypeFlags {

    /**
     * Convert an iViewer inputType value into Android InputType flags
     */
    public static int inputTypeFlags(String iviewerInputType, boolean isPassword) {
        // The password variations are precomputed as 0 or the flag, so each case can OR them in
        // unconditionally; they only take effect for codes 2, 4 and 8 and for the default.
        final int textPassword = isPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0;
        final int numberPassword = isPassword ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0;
        int flags;
        // For example, "4" with isPassword true gives TYPE_CLASS_NUMBER |
        // TYPE_NUMBER_VARIATION_PASSWORD, while "3" ignores isPassword and always gives a URI text
        // field.
        switch (Strings.toInt(iviewerInputType)) {
            case 2:
                flags = InputType.TYPE_CLASS_TEXT | textPassword;
                break;
            case 3:
                flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case 4:
                flags = InputType.TYPE_CLASS_NUMBER | numberPassword;
                break;
            case 5:
                flags = InputType.TYPE_CLASS_PHONE;
                break;
            case 6:
                flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                break;
            case 7:
                flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                break;
            case 8:
                // Signed plus decimal lets the keyboard offer a minus sign and a decimal point, as
                // needed for a value like "-2.5".
                flags = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL | numberPassword;
                break;
            default:
                // Every code other than 2 to 8 ends here: a password text field when isPassword is
                // set, otherwise sentence-capitalised text with auto-correction.
                if (isPassword) {
                    flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                } else {
                    flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                }
                break;
        }
        return flags;
    }

    /**
     * Describe the given inputType in a readable form
     */
    public static String describeInputType(int inputType) {
        // The class label comes first; TYPE_MASK_CLASS keeps only the class bits, so variations
        // and flags do not change which class label is printed.
        final StringBuilder sb = new StringBuilder(64);

        // the low 4 bits indicate the class
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                sb.append("TEXT ");
                break;
            case InputType.TYPE_CLASS_NUMBER:
                sb.append("NUMBER ");
                break;
            case InputType.TYPE_CLASS_PHONE:
                sb.append("PHONE ");
                break;
            default:
                sb.append(String.format("UNKNOWN_CLASS %d (", inputType & InputType.TYPE_MASK_CLASS));
        }

        // first part is variations and number flags
        if ((inputType & InputType.TYPE_NUMBER_VARIATION_PASSWORD) != 0) {
            sb.append("+PASSWORD");
        }
        if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
            sb.append("_Decimal");
        }
        if ((inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0) {
            sb.append("_Signed");
        }

        if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
            sb.append("+PASSWORD");
        }
        if ((inputType & InputType.TYPE_TEXT_VARIATION_URI) != 0) {
            sb.append("+URI");
        }
        if ((inputType & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0) {
            sb.append("+EMAIL");
        }
        if ((inputType & InputType.TYPE_TEXT_VARIATION_PERSON_NAME) != 0) {
            sb.append("+PERSON");
        }

        // second part is bit flags
        if ((inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) {
            sb.append("_NoSuggestions");
        }
        if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
            sb.append("_MultiLine");
        }
        if ((inputType & InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE) != 0) {
            sb.append("_ImeMultiline");
        }
        if ((inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0) {
            sb.append("_CapChars");
        }
        if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
            sb.append("_CapWords");
        }
        if ((inputType & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0) {
            sb.append("_CapSentences");
        }
        if ((inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
            sb.append("_AutoComplete");
        }
        if ((inputType & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) != 0) {
            sb.append("_AutoCorrect");
        }

        // The labels after the class appear in the order tested, and each was appended whenever
        // inputType shares any bit with that constant, whatever class was found first.
        return sb.toString();
    }
}
