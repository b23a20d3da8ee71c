package app.ui;

/**
 * 接收 Form 元素的访问器接口。
 */
public interface ElementVisitor {
    /**
     * Receives the form each time it is painted.
     */
    void visit(Form form);
}
