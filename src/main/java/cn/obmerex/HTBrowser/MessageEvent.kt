/*
 * Carries one string over EventBus, either a command name or a URL.
 */
package cn.obmerex.HTBrowser

class MessageEvent(var url: String?)
