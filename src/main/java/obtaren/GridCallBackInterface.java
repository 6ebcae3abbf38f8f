/*
 * Callback a Grid runs after drawing its axes, to plot data.
 */
package obtaren;

public interface GridCallBackInterface {
    int exec( Grid g );
}
