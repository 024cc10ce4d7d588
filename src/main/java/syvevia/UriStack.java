package syvevia;

import android.net.Uri;

import java.util.Stack;

/**
 * Entries are stored untyped and cast to Uri when read. An empty stack yields null.
 */
public class UriStack extends Stack {
	// Drops the top entry and returns the new top; the bottom entry is never removed.
	public Uri popUri() {
		if (!this.isEmpty())
			if (this.size() > 1) {
				this.pop();
				return (Uri) this.peek();
			} else
				return (Uri) this.firstElement();
		else
			return null;
	}
}
