// Replacement for the Bitly client's net.swisstech.bitly.model.Response: Bitly's reply envelope.
package net.swisstech.bitly.model;

public class Response<T> {
    public int status_code;
    public String status_txt;
    public T data;
}
