/*
 * Empty interface declaring no methods, so implementing it adds no members.
 */
package com.sl.surveyor.pdr;

public interface DataServiceI {
}
