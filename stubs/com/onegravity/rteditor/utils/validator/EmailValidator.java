// Small stand-in for the Android-RTEditor library's EmailValidator: checks an address with Android's e-mail pattern.
package com.onegravity.rteditor.utils.validator;

import android.util.Patterns;

public class EmailValidator {
    private static final EmailValidator INSTANCE = new EmailValidator();

    public static EmailValidator getInstance() {
        return INSTANCE;
    }

    public boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
