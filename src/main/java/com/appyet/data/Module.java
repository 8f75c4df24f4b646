/*
 * Plain data holder with no behaviour of its own.
 */
package com.appyet.data;

/**
 * A configured forum module: its id, its name and the address of its forum server.
 */
public class Module {
    public long id;
    public String name;
    public String url;
}
