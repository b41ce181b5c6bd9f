// Stand-in for the XWork API (com.opensymphony.xwork): only what this plug-in uses.
package com.opensymphony.xwork;

public interface Action {

    String SUCCESS = "success";
    String INPUT = "input";
    String ERROR = "error";

    String execute() throws Exception;
}
