package lanrodex;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Rectangle;

class FlashCanvas extends java.awt.Canvas {
	FlashPanel panel;
	int instanceId=-1, controlId=-1;
	boolean localAccess=true, initialized=false;
	String url="";
	int hwnd=0;

	public FlashCanvas(String url, FlashPanel panel, int instanceId, boolean localAccess) {
		super();
		this.url=url;
		this.panel=panel;
		this.instanceId=instanceId;
		this.localAccess=localAccess;
	}

	public void finalize() throws Throwable {
		super.finalize();
	}

	public int getHWND() {
		String strDllFile = System.getProperties().getProperty("java.home") + "\\bin\\jawt.dll";
		return panel.getHWND(this,strDllFile);
	}

	public void addNotify() {
		super.addNotify();
		// The native window exists only after super.addNotify creates the peer, so initControl
		// must come after it.
		initControl();
	}
	public synchronized void removeNotify() {
		try { panel.disposePanel(); } catch(Exception e) {}
		super.removeNotify();
	}
	void initControl() {
		
		if(initialized) return;
		hwnd = getHWND();
		if(hwnd>0) {
			try {
				synchronized (panel.canvas) {
					// Started while holding panel.canvas, so the ready-state notify can't come
					// before the wait.
					controlId = panel.initialize(hwnd,url,instanceId,localAccess);
					panel.canvas.wait();
				}
			} catch(Exception e) {}

			// poll the native side until its message loop is ready, at most about a second
			try {
				int c=0;
				// At most 21 checks 50 ms apart, about 1.05 s; initialized is set even if the native side
				// never reports ready.
				while(!panel.isMessWaitJNI(instanceId)&&c<=20) {
					try { Thread.sleep(50); } catch(Exception e) {}
					c++;
				}
				Thread.yield();
			} catch(Exception e) {}

			initialized=true;
		}
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
		// Before initControl obtains hwnd, only the AWT size changes.
		if(hwnd!=0) panel.resizeControl(hwnd,width, height);
	}
	public void setSize(Dimension d) {
		super.setSize(d);
		if(hwnd!=0) panel.resizeControl(hwnd,d.width, d.height);
	}
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width,height);
		if(hwnd!=0) panel.resizeControl(hwnd,width, height);
	}
	public void setBounds(Rectangle r) {
		super.setBounds(r);
		if(hwnd!=0) panel.resizeControl(hwnd,r.width, r.height);
	}
}
