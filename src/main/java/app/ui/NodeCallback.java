package app.ui;

/**
 * Receives a node together with a tag name.
 */
public interface NodeCallback
{
    void handle(Widget node, String tagName);
}
