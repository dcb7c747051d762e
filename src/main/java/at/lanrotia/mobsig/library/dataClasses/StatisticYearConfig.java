/*
 * Holds fixed figures for each year in a static table built once when the class loads, looked up
 * by year. getYearList sorts the years newest first, and getLatestYear takes the head of that
 * list. getTreeNumber picks a tree stage from that year's thresholds, and getTreeDrawable turns
 * the stage into a resource id.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StatisticYearConfig {
    /**
     * Built once when the class loads; no method writes to it afterwards.
     */
    private static final Map<Integer, StatisticYearConfig> Data = createMap();

    private int TotalSignatures;
    private int[] NumSigToTreeSize;
    private int AnzahlSeitenPdfsign;
    private float MultiplikatorLogon;
    private int Signatores;

    public static StatisticYearConfig getDataForYear(int year) {
        Integer key = year;

        if(Data.containsKey(key))
            return Data.get(key);

        return null;
    }

    public static Integer getLatestYear() {
        List<Integer> years = getYearList();
        // Takes the first entry of the descending year list, which is 2023 for the table below.
        return years.get(0);
    }

    public static boolean hasYear(Integer year) {
        return Data.containsKey(year);
    }

    public static List<Integer> getYearList() {
        Set<Integer> keys = Data.keySet();
        List<Integer> list = new ArrayList<>(keys);
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    private static Map<Integer, StatisticYearConfig> createMap()
    {
        Map<Integer, StatisticYearConfig> sYear = new HashMap<>();

        // Each row passes, in order, TotalSignatures, the NumSigToTreeSize thresholds,
        // AnzahlSeitenPdfsign, MultiplikatorLogon and Signatores; all four years share the same
        // thresholds.
        sYear.put(2020, new StatisticYearConfig(22605960, new int[] {0, 7, 11, 15, 20, 40}, 6, 0.811f, 1863305));
        sYear.put(2021, new StatisticYearConfig(44611947, new int[] {0, 7, 11, 15, 20, 40}, 6, 0.81f, 2181366));
        sYear.put(2022, new StatisticYearConfig(52329169, new int[] {0, 7, 11, 15, 20, 40}, 6, 0.84f, 3428394));
        sYear.put(2023, new StatisticYearConfig(52763518, new int[] {0, 7, 11, 15, 20, 40}, 6, 0.82f, 3762808));

        return sYear;
    }

    private StatisticYearConfig(int totalSignatures, int[] numSigToTreeSize, int anzahlSeitenPdfsign, float multiplikatorLogon, int signatores) {
        this.NumSigToTreeSize = numSigToTreeSize;
        this.TotalSignatures = totalSignatures;
        this.AnzahlSeitenPdfsign = anzahlSeitenPdfsign;
        this.MultiplikatorLogon = multiplikatorLogon;
        this.Signatores = signatores;
    }

    public int getTreeDrawable(int totalNumSignatures) {
        int treeNumber = getTreeNumber(totalNumSignatures);
        // Stage 0 and any other value fall to tree_animation_1, so stage n maps to
        // tree_animation_(n+1).
        switch(treeNumber)
        {
            case 1: return R.drawable.tree_animation_2;
            case 2: return R.drawable.tree_animation_3;
            case 3: return R.drawable.tree_animation_4;
            case 4: return R.drawable.tree_animation_5;
            case 5: return R.drawable.tree_animation_6;

            default:
                return R.drawable.tree_animation_1;
        }
    }

    public int getTreeNumber(int totalNumSignatures) {
        if (this.NumSigToTreeSize.length < 5) {
            return 0;
        } else if (totalNumSignatures > this.NumSigToTreeSize[5]) {
            return 5;
        } else if (totalNumSignatures > this.NumSigToTreeSize[4]) {
            return 4;
        } else if (totalNumSignatures > this.NumSigToTreeSize[3]) {
                return 3;
        } else if (totalNumSignatures > this.NumSigToTreeSize[2]) {
            return 2;
        } else if (totalNumSignatures > this.NumSigToTreeSize[1]) {
            return 1;
        } else {
            return 0;
        }
    }

    public int getAnzahlSeitenPdfsign() { return AnzahlSeitenPdfsign; }
    /**
     * Derived as the complement of the logon factor; for 2020, 1 - 0.811 gives about 0.189.
     */
    public float getMultiplikatorDocsign() { return (1-MultiplikatorLogon); }
    public float getMultiplikatorLogon() { return MultiplikatorLogon; }
    public int getSignatores() { return Signatores; }
    public int getTotalSignatures() { return TotalSignatures; }
}
