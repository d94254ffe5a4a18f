package com.dalsadex.example;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import com.dalsadex.ctrl.pki.PKICtrl;

/**
 * Does the part of a browser's Java plug-in for PKICtrl: shows the applet in a frame,
 * gives it the page's parameters (arguments name=value) and address (an argument
 * without '=', default http://localhost/), calls init() and start(), then, as the
 * page's JavaScript, reads lines "method arg1 | arg2 | ..." from standard input,
 * calls that public method of the applet with those String arguments and prints
 * what it returns or throws.
 */
public class AppletHost implements AppletStub {
	private Map params = new HashMap();
	private URL documentBase;

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return documentBase;
	}

	public String getParameter(String name) {
		// parameter names of an applet tag are not case sensitive
		return (String) params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost();
		String page = "http://localhost/";
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0) {
				page = args[i];
			} else {
				host.params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
			}
		}
		host.documentBase = new URL(page);

		PKICtrl applet = new PKICtrl();
		applet.setStub(host);
		JFrame frame = new JFrame("PKICtrl on " + page);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(400, 150);
		frame.setVisible(true);
		try {
			applet.init();
			applet.start();
		} catch (Throwable t) {
			System.out.println("init/start threw: " + t);
		}
		frame.validate();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			int sp = line.indexOf(' ');
			String name = sp < 0 ? line : line.substring(0, sp);
			String[] callArgs = sp < 0 ? new String[0] : line.substring(sp + 1).trim().split(" \\| ", -1);
			Class[] types = new Class[callArgs.length];
			Arrays.fill(types, String.class);
			try {
				Method m = applet.getClass().getMethod(name, types);
				System.out.println(name + " returned: " + m.invoke(applet, (Object[]) callArgs));
			} catch (NoSuchMethodException e) {
				System.out.println(name + ": no public method with " + callArgs.length + " String argument(s)");
			} catch (InvocationTargetException e) {
				System.out.println(name + " threw: " + e.getCause());
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}
}
