/*
 * Plain mutable record of a number, a retry count and limit, and sent and received times. Each
 * field is public with a plain getter and setter. Nothing checks that retries stays within
 * maxRetries or that receivedTime follows sentTime.
 */
package briveto;

public class SmsRecord {

    public int retries;
    public int maxRetries;
    public String number;
    public long sentTime;
    public long receivedTime;

    public int getRetries() {
        return retries;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getNumber() {
        return number;
    }

    public long getSentTime() {
        return sentTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }
}
