package app.ui;

/**
 * 可导航 UI 元素接口。
 */
public interface Navigable {
    Navigable getNext();
    /**
     * Stacks form on top of this one; null clears what was stacked.
     */
    void accept(Form form);
}
