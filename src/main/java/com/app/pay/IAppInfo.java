/*
 * Lets the app report its package name to the library.
 */
package com.app.pay;

/**
 * 应用信息，由应用实现。
 */
public interface IAppInfo {
    String getPackage();
}
