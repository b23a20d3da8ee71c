/*
 * Forwards script calls to the form: the name "disap" finishes it, and any other name is ignored.
 */
package app.ui;

import app.ui.script.ScriptRunner;
import app.ui.script.StringValue;

/**
 * The natives a form offers to its scripts: disap() closes the form.
 */
public final class FormAction implements ScriptRunner.Callback {

    private final Form form;

    public FormAction(Form form) {
        this.form = form;
    }

    public StringValue call(String name, StringValue[] args) {
        if ("disap".equals(name)) form.finish();
        // Every call returns null, so no native gives the script a value.
        return null;
    }
}
