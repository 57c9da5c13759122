package recorder;

/** Base of the texture renderers; it holds no state of its own. */
public abstract class BaseRenderer {
}
