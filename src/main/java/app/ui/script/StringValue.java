package app.ui.script;

/**
 * A string value of the form scripts.
 */
public final class StringValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
