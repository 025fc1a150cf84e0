/*
 * One lecture unit: its title and parsed time in milliseconds, or -1.
 */
package tw.com.renberio.scmagazine;

// 教學課的單元項目：單元標題與時間。
public class TeachingUnit {
	String unitTitle;
	int unitTime;
}
