/*
 * IOException subclass adding no fields, constructors or methods.
 */
package com.gallavan.foot.messages;

import java.io.IOException;

public class ConnectionClosedException extends IOException {

}
