/*
 * Receives JSON output piece by piece: characters, string values, long numbers and member names.
 */
package app.json;

public interface JsonWriter {

    void writeChar(char c);

    void writeString(String value);

    void writeNumber(long value);

    void writeName(String name);

}
