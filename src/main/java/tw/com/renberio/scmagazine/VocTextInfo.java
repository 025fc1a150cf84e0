/*
 * Holds one parsed vocabulary tag: three times in milliseconds, word, explanation and optional
 * bracketed extra info.
 */
package tw.com.renberio.scmagazine;

public class VocTextInfo {
    int vocBeginTime; // ms
    int vocMiddleTime; // ms
    int vocEndTime; // ms
    String vocabulary;
    String vocExplanation;

    public static class VocExtraInfo {
        String phoneticAlphabets;
        String vocVaration;
        int exampleBeginTime; // ms
    }
    VocExtraInfo vocExtraInfo;
};
