/*
 * Push topics per user type; subscribe uses the constant's name, lawyer or client, as the topic.
 */
package kr.co.cymenia.lawtalk.enums;

import com.google.firebase.messaging.FirebaseMessaging;

// 로그인한 사용자 종류별 푸시 토픽
public enum MessagingTopicType {
    lawyer,
    client;

    public static void subscribe(MessagingTopicType type) {
        FirebaseMessaging.getInstance().subscribeToTopic(type.name());
    }
}
