/*
 * Declares a single getter returning the shared AppContext.
 */
package app.context;

import app.base.AppContext;

public abstract interface HasContext
{

	public abstract AppContext getContext();
}
