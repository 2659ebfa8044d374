package com.cytavex.hss;

/**
 * A device registered on the account.
 */
class Device {
}
