/*
 * Estimates what signing documents digitally saved in one year, in paper pages, time, CO2, water,
 * energy and wood, both for this user's signature count and for the year's total over all users.
 * onCreateView inflates the layout and sets currentYear to the latest configured year. onResume
 * loads StatisticsData, switches to SignatureStatisticsLoad when the latest year has no stored
 * count, and then renders with UpdateStats. UpdateStats combines the user's count with the year's
 * StatisticYearConfig, fills the views, and stores the text that onClickShare sends. The previous
 * and next controls change currentYear and render again, and the Format helpers scale each raw
 * figure to a readable unit.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.StatisticYearConfig;
import at.lanrotia.mobsig.library.dataClasses.StatisticsData;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import java.text.DecimalFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureStatistics extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureStatistics.class);
    /**
     * Shared by the format helpers: at most two fraction digits, grouping in threes (switched on
     * in onCreateView), and separators from the device's default locale.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Rounds to a whole number with no grouping set, so 12345.6 liters prints as 12346;
     * FormatVolume uses it for the middle liter range.
     */
    private final DecimalFormat decimalFormatNoDecimal = new DecimalFormat("#");
    private View rootView;
    /**
     * Built by UpdateStats and read by onClickShare; it describes whichever year was rendered
     * last.
     */
    private String shareMessage;

    //Konstanten für Berechnungen
    final float anzahl_seiten_egov = 2;
    /**
     * Minutes credited for each indirect signature; UpdateStats multiplies it by the indirect
     * count when estimating time saved.
     */
    final float dauer_amtsweg_min = 37f;

    //Zeitersparnis einer digitalen Signatur gegenüber Papier in Minuten
    final float ersparnis_digsig_papier = 10;

    /**
     * Scales logon-based counts: only 30 percent of them are counted as indirect signatures.
     */
    final float online_offline_factor = .3f;

    //Einsparungen pro Blatt Papier
    final float co2_ein_blatt_papier_gramm = 4.8449016f;
    final float holz_ein_blatt_papier_gramm = 10.747599f;
    final float wasser_ein_blatt_papier_ml = 251.22636f;
    final float energie_ein_blatt_papier_Wh = 64.8648f;

    /**
     * Year currently shown; the prev and next click handlers shift it by one and re-render.
     */
    private Integer currentYear=0;;

    /**
     * Turns on grouping before any formatting runs; if inflation yields no view, reports
     * GENERAL_ERROR and returns null instead of a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);
        title = fragmentActivity.getString(R.string.signaturestatistics_viewtitle);
        rootView = inflater.inflate(R.layout.fragment_signaturestatistics, container, false);
        if (rootView == null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }
        // Reset on every view creation, so coming back to this screen always starts at the latest
        // year.
        currentYear=StatisticYearConfig.getLatestYear();
        return rootView;
    }

    /**
     * Renders even after handing over to the loader fragment; that fragment saves the fetched data
     * and then shows this fragment again.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatisticsData.load(fragmentActivity);
        if (!StatisticsData.hasKey(StatisticYearConfig.getLatestYear())) {
            FragmentUtil.replaceFragment(fragmentActivity, SignatureStatisticsLoad.class);
        }
        UpdateStats();
    }

    /**
     * Recomputes every figure for currentYear and rewrites all views, so it can be called again
     * after a year change; with no config for the year it returns before touching any view.
     */
    private void UpdateStats(){
        StatisticsData.load(fragmentActivity);
        // This user's number of signatures for the shown year, as held in the loaded
        // StatisticsData.
        int myAnzahlSignaturen=StatisticsData.getValue(currentYear);
        StatisticYearConfig statConf = StatisticYearConfig.getDataForYear(currentYear);
        if(statConf==null) {
            return;
        }

        //Multiplikatoren anwenden des Jahres n
        float result_anzahl_signaturen_online=myAnzahlSignaturen * statConf.getMultiplikatorDocsign();
        // Every figure is computed twice: result_ from the user's count and public_ from the
        // year's total signatures, using the same multipliers.
        float public_anzahl_signaturen_online=statConf.getTotalSignatures()* statConf.getMultiplikatorDocsign();
        // Example with count 10, logon multiplier 5 and docsign multiplier 2: the online count is
        // 20 and the indirect count is 10 × 5 × 0.3 = 15.
        float result_anzahl_signaturen_indirekt=myAnzahlSignaturen* statConf.getMultiplikatorLogon() * online_offline_factor;
        float public_anzahl_signaturen_indirekt=statConf.getTotalSignatures()* statConf.getMultiplikatorLogon() * online_offline_factor;

        //Anzahl Seiten berechnen
        float result_anzahl_seiten=result_anzahl_signaturen_online * statConf.getAnzahlSeitenPdfsign() + result_anzahl_signaturen_indirekt* anzahl_seiten_egov;
        // Continuing the example with 3 pages per PDF signature: 20 × 3 + 15 × 2 = 90 pages.
        float public_anzahl_seiten=public_anzahl_signaturen_online * statConf.getAnzahlSeitenPdfsign() + public_anzahl_signaturen_indirekt * anzahl_seiten_egov;

        //geschätzte Einsparung in Minuten
        float result_ersparnis_zeit_minuten=result_anzahl_signaturen_online * ersparnis_digsig_papier + result_anzahl_signaturen_indirekt * dauer_amtsweg_min;
        // Continuing the example: 20 × 10 + 15 × 37 = 755 minutes.
        float public_ersparnis_zeit_minuten=public_anzahl_signaturen_online * ersparnis_digsig_papier + public_anzahl_signaturen_indirekt * dauer_amtsweg_min;
        // Float division, so zero signatories gives Infinity or NaN rather than an exception.
        float public_ersparnis_zeit_minuten_pro_unterschreibendem=public_ersparnis_zeit_minuten/statConf.getSignatores();
        //Ermittlung der Einsparungen
        float result_ersparnis_co2=result_anzahl_seiten * co2_ein_blatt_papier_gramm;
        float result_einsparung_wasser_ml=result_anzahl_seiten * wasser_ein_blatt_papier_ml;
        float result_einsparung_energie_wh=result_anzahl_seiten * energie_ein_blatt_papier_Wh;
        float result_einsparung_holz_gramm=result_anzahl_seiten * holz_ein_blatt_papier_gramm;

        float public_ersparnis_co2=public_anzahl_seiten * co2_ein_blatt_papier_gramm;
        float public_einsparung_wasser_ml=public_anzahl_seiten * wasser_ein_blatt_papier_ml;
        float public_einsparung_energie_wh=public_anzahl_seiten * energie_ein_blatt_papier_Wh;
        float public_einsparung_holz_gramm=public_anzahl_seiten * holz_ein_blatt_papier_gramm;

        // Uses only the user's own figures, not the totals. The page count is truncated to int
        // before formatting, and Locale.GERMAN only affects the %d fields, which carry no grouping
        // flag.
        shareMessage=String.format(Locale.GERMAN,"%s %d:\n" +
                        "> %d %s\n" +
                        "> %s %s\n" +
                        "> %s %s\n" +
                        "> %s %s\n" +
                        "> %s %s\n" +
                        "> %s %s\n" +
                        "> %s %s\n" +
                        "\n%s",
                getString(R.string.signaturestatistics_share_line1),
                currentYear,
                myAnzahlSignaturen,getString(R.string.signaturestatistics_share_line2),
                FormatBigNumber((int)result_anzahl_seiten),getString(R.string.signaturestatistics_share_line3),
                FormatTime(result_ersparnis_zeit_minuten,false),getString(R.string.signaturestatistics_share_line4),
                FormatGram(result_ersparnis_co2),getString(R.string.signaturestatistics_share_line5),
                FormatVolume(result_einsparung_wasser_ml),getString(R.string.signaturestatistics_share_line6),
                FormatGram(result_einsparung_holz_gramm),getString(R.string.signaturestatistics_share_line7),
                FormatEnergie(result_einsparung_energie_wh),getString(R.string.signaturestatistics_share_line8),
                getString(R.string.signaturestatistics_share_lastline));

        // Takes the tree drawable for the user's count. The background must be an
        // AnimationDrawable or the cast throws. It is stopped, reset to frame 0 and started so the
        // animation replays on each re-render, for example after a year change.
        ImageView imageView=(ImageView)rootView.findViewById(R.id.imageView11);
        if(imageView!=null){
            imageView.setBackgroundResource(statConf.getTreeDrawable(myAnzahlSignaturen));
            AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
            if(frameAnimation!=null){
                frameAnimation.stop();
                frameAnimation.selectDrawable(0);
                frameAnimation.start();
            }
        }

        TextView textViewTitle=(TextView)rootView.findViewById(R.id.viewtitle);
        if(textViewTitle!=null){
            textViewTitle.setText(String.format(Locale.GERMAN,"%s %d",getString(R.string.signaturestatistics),currentYear));
        }

        TextView textViewMyDocumentCount=(TextView)rootView.findViewById(R.id.mydocumentcount);
        if(textViewMyDocumentCount!=null){
            // Grouped by decimalFormat, so 12345 shows with a thousands separator.
            textViewMyDocumentCount.setText(decimalFormat.format(myAnzahlSignaturen));
        }
        TextView textViewAllDocumentCount=(TextView)rootView.findViewById(R.id.alldocumentcount);
        if(textViewAllDocumentCount!=null){
            textViewAllDocumentCount.setText(decimalFormat.format(statConf.getTotalSignatures()));
        }
        TextView textViewLine2=(TextView)rootView.findViewById(R.id.signaturestatistics_line2);
        if(textViewLine2!=null){
            textViewLine2.setText(Html.fromHtml(getString(R.string.signaturestatistics_line2)));
        }

        // With fewer than three signatures (for example 2), no personal figures are shown; every
        // line shows the year's totals only and the share button is hidden.
        if(myAnzahlSignaturen<3){
            TextView textViewLine1=(TextView)rootView.findViewById(R.id.signaturestatistics_line1);
            if(textViewLine1!=null){
                textViewLine1.setText(Html.fromHtml(getString(R.string.signaturestatistics_line1_no_personal_stat)));
            }

            TextView textViewPapier=(TextView)rootView.findViewById(R.id.papier);
            if(textViewPapier!=null){
                //"Gesamtpapierersparnis [anzahl in tausendertrennungspunkten] Blatt Papier."
                textViewPapier.setText(Html.fromHtml(String.format(Locale.GERMAN,"%s %d: %s <strong>%s</strong> %s",
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,
                        getString(R.string.signaturestatistics_papier_1),
                        FormatBigNumber((int)public_anzahl_seiten),getString(R.string.signaturestatistics_papier_2))));
            }
            // The total time is scaled with person-years as its year label; the per-signatory
            // share uses plain years.
            TextView textViewZeit=(TextView)rootView.findViewById(R.id.zeit);
            if(textViewZeit!=null){
                textViewZeit.setText(Html.fromHtml(String.format(Locale.GERMAN,"%s %d: %s <strong>%s</strong> %s %s <strong>%s %s</strong>.",
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,
                        getString(R.string.signaturestatistics_kumuliert),
                        FormatTime(public_ersparnis_zeit_minuten,true),getString(R.string.signaturestatistics_zeit),
                        getString(R.string.signaturestatistics_zeit_2),
                        FormatTime(public_ersparnis_zeit_minuten_pro_unterschreibendem,false),
                        getString(R.string.signaturestatistics_zeit_3))));
            }
            TextView textViewCO2=(TextView)rootView.findViewById(R.id.co2);
            if(textViewCO2!=null){
                textViewCO2.setText(Html.fromHtml(String.format(Locale.GERMAN,"%s %d: <strong>%s</strong> %s",
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,
                        FormatGram(public_ersparnis_co2),getString(R.string.signaturestatistics_co2))));
            }
            TextView textViewWasser=(TextView)rootView.findViewById(R.id.wasser);
            if(textViewWasser!=null){
                textViewWasser.setText(Html.fromHtml(String.format(Locale.GERMAN,"%s %d: <strong>%s</strong> %s",
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,
                        FormatVolume(public_einsparung_wasser_ml),getString(R.string.signaturestatistics_wasser))));
            }
            TextView textViewEnergie=(TextView)rootView.findViewById(R.id.energie);
            if(textViewEnergie!=null){
                textViewEnergie.setText(Html.fromHtml(String.format(Locale.GERMAN,"%s %d: <strong>%s</strong> %s",
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,
                        FormatEnergie(public_einsparung_energie_wh),getString(R.string.signaturestatistics_energie))));
            }
            TextView textViewHolz=(TextView)rootView.findViewById(R.id.holz);
            if(textViewHolz!=null){
                textViewHolz.setText(Html.fromHtml(String.format(Locale.GERMAN,"%s %d: <strong>%s</strong> %s",
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,
                        FormatGram(public_einsparung_holz_gramm),getString(R.string.signaturestatistics_holz))));
            }

            // Hidden in this branch, so sharing is only reachable when personal figures are shown.
            Button button =(Button)rootView.findViewById(R.id.buttonNext);
            if(button!=null){
                button.setVisibility(View.GONE);
            }
        }else {
            // Three or more signatures: each line shows the user's figure in bold, followed by the
            // year's total in parentheses.
            TextView textViewLine1=(TextView)rootView.findViewById(R.id.signaturestatistics_line1);
            if(textViewLine1!=null){
                textViewLine1.setText(Html.fromHtml(getString(R.string.signaturestatistics_line1)));
            }
            TextView textViewPapier=(TextView)rootView.findViewById(R.id.papier);
            if(textViewPapier!=null){
                // With 90 pages of the user's own and a public total of 2,500,000, this reads as
                // 90 pages followed by "(… 2 Mio …)", because FormatBigNumber truncates to whole
                // millions.
                textViewPapier.setText(Html.fromHtml(String.format(Locale.GERMAN,"%s <strong>%s</strong> %s.<br/>(%s %d: %s %s)",
                        getString(R.string.signaturestatistics_papier_1),
                        FormatBigNumber((int)result_anzahl_seiten),getString(R.string.signaturestatistics_papier_2),
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,
                        FormatBigNumber((int)public_anzahl_seiten),
                        getString(R.string.signaturestatistics_papier_einheit) )));
            }
            TextView textViewZeit=(TextView)rootView.findViewById(R.id.zeit);
            if(textViewZeit!=null){
                textViewZeit.setText(Html.fromHtml(String.format(Locale.GERMAN,"<strong>%s</strong> %s <br/>(%s %d: %s)",
                        FormatTime(result_ersparnis_zeit_minuten,false),getString(R.string.signaturestatistics_zeit),
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,
                        FormatTime(public_ersparnis_zeit_minuten,true))));
            }
            TextView textViewCO2=(TextView)rootView.findViewById(R.id.co2);
            if(textViewCO2!=null){
                textViewCO2.setText(Html.fromHtml(String.format(Locale.GERMAN,"<strong>%s</strong> %s <br/>(%s %d: %s)",
                        FormatGram(result_ersparnis_co2),getString(R.string.signaturestatistics_co2),
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear, FormatGram(public_ersparnis_co2))));
            }
            TextView textViewWasser=(TextView)rootView.findViewById(R.id.wasser);
            if(textViewWasser!=null){
                textViewWasser.setText(Html.fromHtml(String.format(Locale.GERMAN,"<strong>%s</strong> %s <br/>(%s %d: %s)",
                        FormatVolume(result_einsparung_wasser_ml),getString(R.string.signaturestatistics_wasser),
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,FormatVolume(public_einsparung_wasser_ml) )));
            }
            TextView textViewEnergie=(TextView)rootView.findViewById(R.id.energie);
            if(textViewEnergie!=null){
                textViewEnergie.setText(Html.fromHtml(String.format(Locale.GERMAN,"<strong>%s</strong> %s <br/>(%s %d: %s)",
                        FormatEnergie(result_einsparung_energie_wh),getString(R.string.signaturestatistics_energie),
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear,FormatEnergie(public_einsparung_energie_wh) )));
            }
            TextView textViewHolz=(TextView)rootView.findViewById(R.id.holz);
            if(textViewHolz!=null){
                textViewHolz.setText(Html.fromHtml(String.format(Locale.GERMAN,"<strong>%s</strong> %s <br/>(%s %d: %s)",
                        FormatGram(result_einsparung_holz_gramm),getString(R.string.signaturestatistics_holz),
                        getString(R.string.signaturestatistics_gesamt),
                        currentYear, FormatGram(public_einsparung_holz_gramm))));
            }

            // Made visible again explicitly, since an earlier render of a year with fewer than
            // three signatures may have hidden it.
            Button button =(Button)rootView.findViewById(R.id.buttonNext);
            if(button!=null){
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this::onClickShare);
            }
        }
        // Each control is shown only when a config exists for the neighbouring year.
        // setOnClickListener replaces the earlier listener, so repeated renders do not stack
        // handlers.
        LinearLayout prev=(LinearLayout)rootView.findViewById(R.id.prev);
        TextView prevText=(TextView)rootView.findViewById(R.id.prevText);
        if(StatisticYearConfig.hasYear(currentYear-1)){
            if(prev!=null){
                prev.setVisibility(View.VISIBLE);
                // Reads currentYear at click time; after the decrement, UpdateStats checks the
                // neighbours of the new year.
                prev.setOnClickListener((View v)-> {
                    currentYear--;
                    UpdateStats();
                });
            }
            if(prevText!=null){
                prevText.setVisibility(View.VISIBLE);
                prevText.setText(String.format(Locale.GERMAN,"< %d",(currentYear-1)));
            }

        }else{
            if(prev!=null){
                prev.setVisibility(View.GONE);
            }
            if(prevText!=null){
                prevText.setVisibility(View.GONE);
            }
        }

        // Mirrors the previous-year logic and uses currentYear + 1.
        LinearLayout next=(LinearLayout)rootView.findViewById(R.id.next);
        TextView nextText=(TextView)rootView.findViewById(R.id.nextText);
        if(StatisticYearConfig.hasYear(currentYear+1)){
            if(next!=null){
                next.setVisibility(View.VISIBLE);
                next.setOnClickListener((View v) -> {
                    currentYear++;
                    UpdateStats();
                });
            }
            if(nextText!=null){
                nextText.setVisibility(View.VISIBLE);
                nextText.setText(String.format(Locale.GERMAN,"%d >",(currentYear+1)));
            }

        }else{
            if(next!=null){
                next.setVisibility(View.GONE);
            }
            if(nextText!=null){
                nextText.setVisibility(View.GONE);
            }
        }

        // Opens a fixed web page in whatever app handles ACTION_VIEW for the URI.
        LinearLayout clickable=(LinearLayout)rootView.findViewById(R.id.clickable);
        if(clickable!=null){
            clickable.setOnClickListener((View v) -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                String url = "https://www.vendor.example/ecostats";
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            });
        }

    }
    /**
     * Sends the text built by the latest UpdateStats as plain text. The subject and chooser title
     * carry the same year, and the chooser is started through context.
     */
    private void onClickShare(View v) {
        String title=String.format(Locale.GERMAN,"%s %d",getString(R.string.signaturestatistics_share_title),currentYear);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        context.startActivity(Intent.createChooser(sendIntent,title));
    }

    /**
     * Divides by 1000 per step until the value is under 1000, from Wh up to PWh. 5837.8 Wh becomes
     * 5.84 kWh, followed by the unit's name from resources.
     */
    private String FormatEnergie(float wattStunden){
        if(wattStunden<1000){
            return String.format(Locale.GERMAN,"%s Wh",decimalFormat.format(wattStunden));
        }
        float kwh=wattStunden/1000;
        if(kwh<1000){
            return String.format(Locale.GERMAN,"%s kWh (%s)",decimalFormat.format(kwh),getString(R.string.Kilowattstunden));
        }
        float mwh=kwh/1000;
        if(mwh<1000){
            return String.format(Locale.GERMAN,"%s MWh (%s)",decimalFormat.format(mwh),getString(R.string.Megawattstunde));
        }
        float gwh=mwh/1000;
        if(gwh<1000){
            return String.format(Locale.GERMAN,"%s GWh (%s)",decimalFormat.format(gwh),getString(R.string.Gigawattstunde));
        }
        float twh=gwh/1000;
        if(twh<1000){
            return String.format(Locale.GERMAN,"%s TWh (%s)",decimalFormat.format(twh),getString(R.string.Terawattstunde));
        }
        float pwh=twh/1000;
        return String.format(Locale.GERMAN,"%s PWh (%s)",decimalFormat.format(pwh),getString(R.string.Petawattstunde));
    }

    /**
     * Below 1000 ml shows milliliters; below 100 liters shows two decimals; below a million liters
     * shows whole liters; above that shows millions. 22610 ml becomes 22.61 liters.
     */
    private String FormatVolume(float milliLiter){
        if(milliLiter<1000){
            return String.format(Locale.GERMAN,"%s %s",decimalFormat.format(milliLiter),getString(R.string.Milliliter));
        }
        float liter=milliLiter/1000;

        if(liter<100){
            return String.format(Locale.GERMAN,"%s %s",decimalFormat.format(liter),getString(R.string.Liter));
        }
        if(liter<1000000){
            return String.format(Locale.GERMAN,"%s %s",decimalFormatNoDecimal.format(liter),getString(R.string.Liter));
        }
        float mioLiter=liter/1000000;
        return String.format(Locale.GERMAN,"%s %s %s",decimalFormat.format(mioLiter),getString(R.string.signaturestatistics_mio),getString(R.string.Liter));
    }
    /**
     * Grams are truncated to int; kilograms and tonnes below 100 get one decimal with a German
     * comma, so 1234 g prints as "1,2 kg". Larger tonnages are truncated and grouped.
     */
    private String FormatGram(float gramm){
        if(gramm<1000){
            return String.format(Locale.GERMAN,"%d g",(int)gramm);
        }
        float kg=gramm/1000;
        if(kg<1000){
            return String.format(Locale.GERMAN,"%.1f kg",kg);
        }
        float t=kg/1000;
        if(t<100){
            return String.format(Locale.GERMAN,"%.1f %s",t,getString(R.string.Tonne));
        }
        return String.format(Locale.GERMAN,"%s %s",decimalFormat.format((int)t),getString(R.string.Tonne));
    }

    /**
     * Steps through minutes, hours, days (365-day years) and years, with one decimal in German
     * format below ten years and none above. 755 minutes prints as "12,6 h", and personenjahre
     * only switches the year label.
     */
    private String FormatTime(float minuten, boolean personenjahre){
        if(minuten<60.0f){
            return String.format(Locale.GERMAN,"%d min",(int)minuten);
        }
        float h=minuten/60.0f;
        if(h<24.0f){
            return String.format(Locale.GERMAN,"%.1f h",h);
        }
        float tage=h/24.0f;
        if(tage<365.0f){
            return String.format(Locale.GERMAN,"%.1f %s",tage,getString(R.string.signaturestatistics_tage));
        }
        float jahre=tage/365.0f;
        if(jahre<10.0f){
            if(personenjahre) {
                return String.format(Locale.GERMAN, "%.1f %s", jahre, getString(R.string.signaturestatistics_personenjahre));
            }else{
                return String.format(Locale.GERMAN, "%.1f %s", jahre, getString(R.string.signaturestatistics_jahre));
            }
        }
        if(personenjahre) {
            return String.format(Locale.GERMAN, "%.0f %s", jahre, getString(R.string.signaturestatistics_personenjahre));
        }else{
            return String.format(Locale.GERMAN, "%.0f %s", jahre, getString(R.string.signaturestatistics_jahre));
        }
    }

    /**
     * Below a million the number is grouped as it is. Above, integer division truncates, so
     * 2,999,999 shows as 2 Mio. Callers' float-to-int casts also truncate, and they saturate at
     * Integer.MAX_VALUE.
     */
    private String FormatBigNumber(int anzahl_seiten){
        if(anzahl_seiten<1000000){
            return decimalFormat.format(anzahl_seiten);
        }
        return String.format(Locale.GERMAN,"%s %s",decimalFormat.format((anzahl_seiten/1000000 )),getString(R.string.signaturestatistics_mio));
    }
}
