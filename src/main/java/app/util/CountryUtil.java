package app.util;

/**
 * The countries of the SIM card and of the network, as PhoneSmsUtil reads them.
 */
public abstract class CountryUtil extends PhoneSmsUtil {
}
