package app.ui;

/**
 * 可导航 UI 元素接口。
 */
public interface Navigable {
    Navigable getNext();
    /**
     * Takes a Form as the visitor, not an ElementVisitor.
     */
    void accept(Form visitor);
}
