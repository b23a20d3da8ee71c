package app.ui;

/**
 * 接收 Form 元素的访问器接口。
 */
public interface ElementVisitor {
    /**
     * Receives one Form element each time it is visited.
     */
    void visit(Form element);
}
