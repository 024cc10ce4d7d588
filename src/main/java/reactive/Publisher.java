/*
 * Marker interface that adds no members to StreamSubscriber.
 */
package reactive;

import streams.StreamSubscriber;

public interface Publisher extends StreamSubscriber {
}
