/*
 * A generic callback that receives the result once an action finishes.
 */
package kr.co.cymenia.lawtalk.common;

public interface ActionDoneListener<T> {
    void onActionDone(T result);
}
