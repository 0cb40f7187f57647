/*
 * Fixes SwingWorker's intermediate-result type to Object, so subclasses choose only the final
 * result type.
 */
package common.swing.util;

import javax.swing.SwingWorker;

public abstract class MySwingWorker<T> extends SwingWorker<T, Object> {
}
