package app.ui;

/**
 * Receives a node together with the command it passes on.
 */
public interface NodeCallback
{
    void handle(Widget node, String command);
}
