/*
 * Plain data holder: error count, start and end times, byte totals.
 */
package app.circle;

public class CounterRecord {
   public int errorCount;
   public long startTime;
   public long endTime;
   public long bytesSent;
   public long bytesReceived;
}
