/*
 * Named part of a parsed upload; subclasses override isFile or isParam, which both return false
 * here.
 */
package com.obvivio.reportcast.upload;

public abstract class Part
{
    private String name = null;  
    Part(String name) {
        this.name = name;
    }
    public final String getName() {
        return name;
    }
    
    public boolean isFile() {
        return false;
    }

    public boolean isParam() {
        return false;
    }
}
