/*
 * Declares LeProxy as an empty class with no members.
 */
package com.telvitor.light_zhuoye.ble

class LeProxy
