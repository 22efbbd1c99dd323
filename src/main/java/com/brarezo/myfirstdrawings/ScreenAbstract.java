package com.brarezo.myfirstdrawings;

/**
 * Base for screen implementations.
 */
public abstract class ScreenAbstract implements Screen {

    /** The parent ScreenSwitcher instance. */
    protected final ScreenSwitcher mParent;
    /** The application listener for navigation events. */
    protected NavigationListener mListener;

    /**
     * Constructor.
     * @param parent The parent ScreenSwitcher instance.
     */
    public ScreenAbstract(ScreenSwitcher parent) {
        mParent = parent;
    }

    /**
     * @param listener The application listener for navigation events.
     */
    public void setListener(NavigationListener listener) {
        mListener = listener;
    }

    @Override
    public void back() {
        // Back does nothing until setListener has been called. Subclasses that override back() do
        // not get this listener call.
        if (mListener != null) {
            mListener.onBack();
        }
    }
}
