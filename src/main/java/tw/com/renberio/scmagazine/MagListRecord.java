/*
 * Plain holder for one magazine-year row passed to and from MagListDAO.
 */
package tw.com.renberio.scmagazine;

public class MagListRecord {
    public String magYear;
    public String magList;
    public String obtainDate;
    public boolean isFinished;
}
