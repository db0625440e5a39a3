/** The startup step: puts the wait screen on the display before the packs load. */
public final class Bootstrap {

	/** Paints the first frame, with the wait message, at once. */
	public final void start() {

		// Flush the pending repaint of the wait screen
		Viewport view = Viewport.getInstance();
		view.repaint();
		view.serviceRepaints();

	}

}
