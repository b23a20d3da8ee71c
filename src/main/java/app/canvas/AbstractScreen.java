/*
 * Abstract base for screens; it adds nothing to Component itself.
 */
package app.canvas;

public abstract class AbstractScreen extends Component {

}
