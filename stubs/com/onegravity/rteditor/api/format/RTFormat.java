// Small stand-in for the Android-RTEditor library's RTFormat: the one output format the code asks for.
package com.onegravity.rteditor.api.format;

public enum RTFormat {
    HTML
}
