/*
 * Picks the app's display language and translates fixed English UI strings. getSavedLanguage reads
 * the stored choice from shared preferences, isSupportedLanguage narrows it to six codes, and
 * applyLocale turns that code into a Context whose resources use the chosen locale. translate
 * works on its own: it picks a branch from the JVM default locale's language, not from the stored
 * preference, and looks up the exact English text in a table for that language, returning the
 * English text when nothing matches. The class keeps no state; each call reads preferences or the
 * default locale again.
 */
package net.telmevio.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Holds static helpers only. It is final with a private constructor, so it is never subclassed or
 * instantiated. It is package-private, so only code in net.telmevio.panel can call it.
 */
final class LocaleHelper {
    /**
     * This empty private constructor blocks instantiation from outside, and nothing inside the
     * class creates an instance either.
     */
    private LocaleHelper() {
    }

    /**
     * Builds a new Context for the stored language and leaves base unchanged, so callers must use
     * the returned Context to see the new locale. Example: with app_lang "pt" saved, the result
     * resolves resources under the pt locale while base keeps its old configuration. Preferences
     * are read through base, so base must be able to open shared preferences.
     */
    static Context applyLocale(Context base) {
        // Copies the current configuration rather than editing the object from getResources().
        // That object is base's live resource configuration, and changing its locale in place
        // would alter base as well. The copy keeps every other field, such as density and
        // orientation.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // getSavedLanguage returns only one of the six bare codes accepted by isSupportedLanguage,
        // so the locale built here has a language and no country. For example, "zh" gives language
        // zh with an empty country. setLocale also sets the layout direction, and all six
        // languages are left to right.
        configuration.setLocale(Locale.forLanguageTag(getSavedLanguage(base)));
        // Each call builds a separate Context object whose resources resolve against the modified
        // configuration. Calling this again creates another Context rather than updating an
        // earlier one.
        return base.createConfigurationContext(configuration);
    }

    /**
     * Resolves the language code in two steps. First it reads "app_lang" from the private "telmevio"
     * preferences, defaulting to "panel". The value "panel" means the "panel_lang" entry decides,
     * defaulting to "en". Any result the switch below does not accept becomes "en". Examples:
     * app_lang "es" gives "es". app_lang "panel" with panel_lang "zh" gives "zh". Both keys absent
     * gives "panel", then "en". app_lang "fr" gives "en". app_lang "DE" also gives "en", because
     * matching is case-sensitive. The result is never null.
     */
    static String getSavedLanguage(Context context) {
        // Opens the app-private preferences file named "telmevio". MODE_PRIVATE limits access to
        // this app. Android caches the SharedPreferences instance per name within the process, so
        // calls after the first load do not read the file again.
        SharedPreferences prefs = context.getSharedPreferences("telmevio", Context.MODE_PRIVATE);
        // getString throws ClassCastException if app_lang was stored as a non-String type, so
        // every writer of this key must use putString.
        String mode = prefs.getString("app_lang", "panel");
        // Putting the constant first keeps the comparison null-safe. Only the exact lowercase
        // "panel" triggers the second read. "Panel" is treated as a language code, fails the check
        // below and ends as "en".
        if ("panel".equals(mode)) {
            // This read overwrites mode, so panel_lang passes through the same check below. There
            // is no further indirection: a panel_lang of "panel" is not followed again and becomes
            // "en".
            mode = prefs.getString("panel_lang", "en");
        }
        // Nothing else stands between the stored text and the locale that applyLocale builds. If
        // mode were null, isSupportedLanguage would throw, because a switch on a null String
        // throws NullPointerException.
        return isSupportedLanguage(mode) ? mode : "en";
    }

    /**
     * Accepts exactly de, en, es, pt, ru and zh, compared with String.equals. As a result, "EN",
     * "en-US" and "pt_BR" all return false. A null argument throws NullPointerException from the
     * String switch. These codes line up with the language cases in translate, where en goes to
     * its final default.
     */
    static boolean isSupportedLanguage(String code) {
        // A new language has to be added here, or getSavedLanguage maps it to "en" before
        // applyLocale sees it. Strings shown through translate also need their own branch in that
        // method.
        switch (code) {
            case "de":
            case "en":
            case "es":
            case "pt":
            case "ru":
            case "zh":
                // Every code listed above falls through to this single return.
                return true;
            default:
                // Any other value, including a region-qualified tag or a different letter case,
                // returns false.
                return false;
        }
    }

    /**
     * Translates an English UI string according to the system locale. For Russian the
     * caller-supplied text is returned; unknown strings and other languages fall back to English.
     */
    static String translate(String english, String russian) {
        // Uses Locale.getDefault(), the process-wide default locale. It does not use the
        // preference read by getSavedLanguage or any Context's configuration, and applyLocale does
        // not change this default. getLanguage returns the lowercase language code without region
        // or script, so de_AT, pt_BR and zh_TW pick the de, pt and zh branches. Every case
        // returns, so no outer case needs a break.
        switch (Locale.getDefault().getLanguage()) {
            // The German branch is reached for any default locale whose language is de, whatever
            // the country.
            case "de":
                // Compares english with String.equals, so a key must match character for
                // character. That includes case, leading and trailing spaces, and typographic
                // characters such as the right single quote, the ellipsis and the middle dot. A
                // null english throws NullPointerException here, as it does in every inner switch.
                switch (english) {
                    // This key uses the typographic apostrophe, not the ASCII one. A caller that
                    // passes the same sentence with an ASCII apostrophe gets the English text
                    // back.
                    case "Connect to the farm\u2019s local network to sign in.": return "Verbinden Sie sich mit dem lokalen Netzwerk des Hofes, um sich anzumelden.";
                    case "Recovery key": return "Wiederherstellung key";
                    case "Sign in to LAN": return "Registrieren Sie sich in LAN";
                    case "Could not check or download the update.": return "Das Update konnte nicht \u00fcberpr\u00fcft oder heruntergeladen werden.";
                    // Region names such as "United States" and "Russia" are keys of their own,
                    // separate from "Cloud region" and "Cloud region · ". They match only when
                    // passed alone, not when embedded in a longer label.
                    case "United States": return "Vereinigte Staaten von Amerika";
                    case "Update the rig to load coin profiles.": return "Aktualisieren Sie das Rig, um M\u00fcnzprofile zu laden.";
                    case "Memory": return "Speicher";
                    // This key ends in the single ellipsis character. Three periods "..." would
                    // not match and would fall back to English.
                    case "Creating your account\u2026": return "Ihr Konto erstellen...";
                    // "Miner " with a trailing space is a different key from "Miner" and "Miner
                    // log". "Miner log" has no German entry and returns English.
                    case "Miner ": return "Miner";
                    // "Mining" here and "Mining " with a trailing space further down are separate
                    // keys with separate results.
                    case "Mining": return "Mining l\u00e4uft";
                    case "Looking for your rigs\u2026": return "Suche nach deinen Rigs\u2026";
                    case "No LAN panel with this rig and coin profiles was found.": return "Es wurde kein LAN Panel mit diesem Rig und M\u00fcnzprofil gefunden.";
                    case "Collapse details": return "Collapse Details";
                    case "Local account": return "Lokales Konto";
                    case "GPU data unavailable": return "GPU Daten nicht verf\u00fcgbar";
                    case "Fetching farm settings\u2026": return "F\u00fctching Farm Einstellungen...";
                    case "License details unavailable": return "Lizenzdetails nicht verf\u00fcgbar";
                    case "Profit": return "Gewinn";
                    case "Check the rig address and connection.": return "Pr\u00fcfen Sie die Adresse und die Verbindung.";
                    // This key keeps its trailing space. A caller that passes "Rigs:" without the
                    // space, or plain "Rigs", gets the English text back, because neither has a
                    // German entry.
                    case "Rigs: ": return "Rigs:";
                    case "Russia": return "Russland Russland";
                    // " (incompatible)" and " (incomplete)" are keys that begin with a space and
                    // an opening parenthesis. Without the leading space they do not match.
                    case " (incompatible)": return "(inkompatibel)";
                    case "Simple": return "Einfach";
                    case "Cancelled": return "Abgebrochen";
                    case "Create local account": return "Erstellen eines lokalen Kontos";
                    case "Restore access": return "Zugriff wiederherstellen";
                    case "Uptime": return "Laufzeit";
                    case "Optional connections": return "Optionale Verbindungen";
                    case "Enter the panel\u2019s HTTPS address ending in .ts.net": return "Geben Sie die HTTPS-Adresse des Panels ein, die in .ts.net endet";
                    // "Connect" is matched on its own. "Connect panel over Tailscale?" and
                    // "Connecting" are different keys, and "Connecting" has no German case, so it
                    // returns unchanged.
                    case "Connect": return "Connect Connect";
                    case "The rig is online and the miner is stopped.": return "Das Rig ist online und der Miner wird gestoppt.";
                    case "Tunnel on": return "Tunnel auf dem Tunnel";
                    case "Farm settings changed. Reopen this section.": return "Dieser Abschnitt wird ge\u00e4ndert.";
                    case "The passwords do not match.": return "Die Passw\u00f6rter stimmen nicht \u00fcberein.";
                    case "Automatic updates": return "Automatische Aktualisierungen";
                    case "Mining ": return "Bergbau Bergbau";
                    case "Android could not open the installer.": return "Android konnte den Installer nicht \u00f6ffnen.";
                    case "Connect to the farm\u2019s local network and check your local account details.": return "Verbinden Sie sich mit dem lokalen Netzwerk des Hofes und \u00fcberpr\u00fcfen Sie Ihre lokalen Kontodaten.";
                    case "Refresh the rig and reopen this window.": return "Erfrischen Sie das Ger\u00e4t und \u00f6ffnen Sie dieses Fenster wieder.";
                    case "LAN panel unavailable. Open TELMEVIO on a computer on this network using the same local account.": return "LAN Panel nicht verf\u00fcgbar. \u00d6ffnen Sie TELMEVIO auf einem Computer auf diesem Netzwerk mit dem gleichen lokalen Konto.";
                    case "TELMEVIO updates": return "TELMEVIO-Updates";
                    case "Rig view": return "Rig-Ansicht";
                    case "Settings request timed out": return "Einstellungen fordern Zeit ab";
                    case "You have the latest version.": return "Sie haben die neueste Version.";
                    case "Efficiency": return "Effizienz";
                    case "Mining / registered GPUs: ": return "Bergbau / registriert GPUs :";
                    case "Rig settings": return "Rig-Einstellungen";
                    case "Use the same local account as on your computer.": return "Verwenden Sie das gleiche lokale Konto wie auf Ihrem Computer.";
                    case "Expand details": return "Erweitern Sie Details";
                    case "Sign out?": return "Abmelden?";
                    case "Farm settings are unavailable. Connect to your local network or sign in to TELMEVIO Cloud.": return "Die Einstellungen f\u00fcr die Farm sind nicht verf\u00fcgbar. Verbinden Sie sich mit Ihrem lokalen Netzwerk oder melden Sie sich an TELMEVIO Cloud .";
                    case "Could not open Tailscale or the app store.": return "Kann nicht Tailscale oder das App Store \u00f6ffnen.";
                    case "Disconnected": return "Unverbindlich";
                    case "Signed in": return "Signiert in";
                    case "Revenue / day": return "Umsatz pro Tag";
                    case " (incomplete)": return "(unvollst\u00e4ndig)";
                    case "Enter your saved TELMEVIO recovery key to access your rigs.": return "Geben Sie Ihren gespeicherten TELMEVIO Wiederherstellungsschl\u00fcssel ein, um auf Ihre Rigs zuzugreifen.";
                    case "Sign in to the panel over Tailscale": return "Melden Sie sich an die Platte \u00fcber Tailscale";
                    // The key contains the middle dot followed by a trailing space, and both must
                    // be present for a match.
                    case "Check GPU \u00b7 ": return "Check GPU \u00b7";
                    case "Primary account": return "Prim\u00e4rer Account";
                    case "Sign in to TELMEVIO Cloud to load these settings.": return "Melden Sie sich in TELMEVIO Cloud an, um diese Einstellungen zu laden.";
                    case "Reboot this rig?": return "Rebooten Sie dieses Rig?";
                    case "GPU not detected": return "GPU nicht gefunden";
                    case "The primary LAN panel could not find this rig or does not support firmware updates.": return "Das prim\u00e4re LAN Panel konnte dieses rig nicht finden oder unterst\u00fctzt keine Firmware-Updates.";
                    case "Check your TELMEVIO recovery key.": return "\u00dcberpr\u00fcfen Sie Ihren TELMEVIO Wiederherstellungsschl\u00fcssel.";
                    case "Farm settings are unavailable for this connection.": return "F\u00fcr diese Verbindung sind Farmeinstellungen nicht verf\u00fcgbar.";
                    case "Sign out on this phone": return "Auf diesem Telefon abmelden";
                    case "Net/day": return "Netto/Tag";
                    case "Settings unavailable": return "Einstellungen nicht verf\u00fcgbar";
                    case "No rig announcements received. Check your local network.": return "Keine genauen Ank\u00fcndigungen erhalten. \u00dcberpr\u00fcfen Sie Ihr lokales Netzwerk.";
                    case "Connection lost \u00b7 retrying automatically": return "Verbindung verloren \u00b7 Wiedereintritt automatisch";
                    case "Advanced": return "Erweitert";
                    case "Stopped: ": return "Stoppt:";
                    // The key is the singular "Setting". "Settings", "Rig settings" and "Select
                    // setting" are separate entries further down.
                    case "Setting": return "Profil";
                    // The numeric ranges in the key use en dashes. The same text with hyphen-minus
                    // characters would not match.
                    case "Login: 3\u201364 letters or digits, . _ @ - allowed. Password: 10\u2013128 characters.": return "Login: 3\u201364 Buchstaben oder Ziffern, . _ @ - erlaubt. Passwort: 10\u2013128 Zeichen.";
                    // "No hashrate" has entries in de, pt and zh. With a Spanish default locale it
                    // returns English, and "Hashrate" on its own has no German entry.
                    case "No hashrate": return "Keine hashrate";
                    case "Shares ": return "Shares";
                    case "Sign in": return "Anmelden";
                    case "Mining profiles": return "Mining-Profile";
                    case "Renaming this rig is unavailable on the primary LAN panel.": return "Das Umbenennen dieses Rigs ist auf dem prim\u00e4ren LAN Panel nicht verf\u00fcgbar.";
                    case "Check the VPN address and owner key.": return "\u00dcberpr\u00fcfen Sie die VPN-Adresse und den Eigent\u00fcmerschl\u00fcssel.";
                    case "Monitoring": return "\u00dcberwachung der \u00dcberwachung";
                    case "Remove from this device": return "Entfernen Sie dieses Ger\u00e4t";
                    case "Connect a rig to view its status.": return "Verbinden Sie ein Rig, um seinen Status zu sehen.";
                    case " \u00b7 Verified on this rig": return "\u00b7 Verifiziert auf diesem Rig";
                    case "Could not authorize rigs: ": return "Kann nicht autorisiert werden:";
                    case "GPU temp": return "GPU-Temperatur";
                    case "Could not save access on this device. Try again.": return "Es konnte keinen Zugriff auf dieses Ger\u00e4t sparen. Versuchen Sie es erneut.";
                    case "Needs attention": return "Handlungsbedarf";
                    case "Choose rig": return "W\u00e4hlen Sie rig";
                    case "Stopped": return "Gestoppt";
                    case "Offline: ": return "Offline:";
                    case "Start all": return "Alle starten";
                    case "Started: ": return "Gestartet:";
                    case "Stop mining?": return "Stoppen Sie Bergbau?";
                    case "Apply these rig settings?": return "Tragen Sie diese Rig-Einstellungen auf?";
                    // The unit suffixes " V", " m", " d ", " h " and " mV" are keys with a leading
                    // space, and " d " and " h " also have a trailing one. Matching is
                    // whole-string equality, so " mV" never matches the " m" case even though it
                    // starts with the same characters.
                    case " V": return "V";
                    case " m": return "m";
                    case " d ": return "d";
                    case " h ": return "h";
                    case " mV": return "mV";
                    case "Welcome back.": return "Willkommen zur\u00fcck.";
                    case "Back": return "Zur\u00fcck";
                    case "Core": return "Core Core Core";
                    // "Mem " with its trailing space matches only itself, not "Memory", which has
                    // its own entry above.
                    case "Mem ": return "Mem";
                    case "Stop": return "Stoppen";
                    case "Account and connections": return "Konto und Verbindungen";
                    case "Close": return "Schlie\u00dfen";
                    // "Login" alone is a different key from the longer login-and-password hint
                    // text above, and each is matched separately.
                    case "Login": return "Benutzername";
                    case "Power": return "Leistung";
                    case "Start": return "Starten";
                    case "The update could not be verified. Check for updates again.": return "Das Update konnte nicht \u00fcberpr\u00fcft werden. \u00dcberpr\u00fcfen Sie die Updates erneut.";
                    case "Check whether a new version is available.": return "\u00dcberpr\u00fcfen Sie, ob eine neue Version verf\u00fcgbar ist.";
                    case "Waiting for profiles from Mining profiles.": return "Warten auf Profile von Bergbauprofilen.";
                    case "Request expired": return "Anfrage abgelaufen";
                    case "Rig notifications": return "Rige Benachrichtigungen";
                    // "Hardware" is translated only in the de and zh tables. Spanish and
                    // Portuguese default locales show it in English.
                    case "Hardware": return "Hardware Hardware";
                    case "Management": return "Management Management";
                    // "Farms and updates" has entries in de, pt and zh but not es.
                    case "Farms and updates": return "Bauernh\u00f6fe und Updates";
                    // "Open Tailscale" and "Install Tailscale" are separate keys. The Spanish
                    // table lists only the second, so the first returns English there.
                    case "Open Tailscale": return "Offene Tailscale";
                    case "Install Tailscale": return "Installieren Sie Tailscale";
                    case "Unexpected stop": return "Unerwartete Stop";
                    case "Command accepted": return "Command akzeptiert";
                    case "GPU profiles": return "GPU Profile";
                    case "TELMEVIO updates when the phone is idle. If Android requires confirmation, TELMEVIO sends a notification.": return "TELMEVIO Updates, wenn das Telefon im Leerlauf ist. Wenn Android eine Best\u00e4tigung ben\u00f6tigt, sendet TELMEVIO eine Benachrichtigung.";
                    case "To reconnect your local account, you\u2019ll need to be on the farm\u2019s local network.": return "Um Ihr lokales Konto wieder zu verbinden, m\u00fcssen Sie sich im lokalen Netzwerk des Bauernhofs befinden.";
                    case "Sign in or out in the Tailscale app. Use the same Tailscale network on your phone and panel.": return "Melden Sie sich in oder aus in der Tailscale App an. Verwenden Sie das gleiche Tailscale-Netzwerk auf Ihrem Telefon und Panel.";
                    case "Sign out": return "Abmelden";
                    case "Remove this rig from this device?": return "Entfernen Sie diese Vorrichtung von diesem Ger\u00e4t?";
                    case "Connect to the primary Telmevio LAN panel to rename this rig.": return "Verbinden Sie sich mit dem prim\u00e4ren Telmevio LAN Panel, um dieses rig neu zu benennen.";
                    case "GPU results": return "GPU-Ergebnisse";
                    case "Gross/day": return "Brutto/Tag";
                    case "Rig problems": return "Rig Probleme";
                    case "Temperature unavailable": return "Temperatur nicht verf\u00fcgbar";
                    case "Continue with Google": return "Weiter mit Google";
                    case "Temperature limit reached": return "Temperaturbegrenzung erreicht";
                    case "Install update": return "Installieren von Update";
                    case "Command unconfirmed. Check the rig status.": return "Befehl nicht best\u00e4tigt. \u00dcberpr\u00fcfen Sie den Status des rigs.";
                    case "Wait for the current search.": return "Warten Sie auf die aktuelle Suche.";
                    case "Rig unavailable": return "Rig nicht verf\u00fcgbar";
                    case "Descending": return "Absteigend";
                    case "Reboot rig": return "Rig neu starten";
                    case "Complete this profile in Mining profiles.": return "Schlie\u00dfen Sie dieses Profil in Bergbauprofilen ab.";
                    case "Save your login and password. Use them in TELMEVIO on your computer to set up your rigs.": return "Speichern Sie Ihr Login und Ihr Passwort. Verwenden Sie sie in TELMEVIO auf Ihrem Computer, um Ihre Rigs einzurichten.";
                    case "Unavailable": return "Nicht verf\u00fcgbar";
                    case "Allow TELMEVIO to install apps in Android settings and try again.": return "Erlauben Sie TELMEVIO, Apps in Android Einstellungen zu installieren und versuchen Sie es erneut.";
                    case "Rig address": return "Rig-Adresse";
                    case "Request failed": return "Anfrage fehlgeschlagen";
                    case "Back to sign in": return "Zur\u00fcck zur Anmeldung";
                    case "Sort rigs by": return "Rigs sortieren nach";
                    case "Thermal protection": return "W\u00e4rmed\u00e4mmung Schutz";
                    case "Password": return "Passwort";
                    case "Over license limit": return "\u00dcber Lizenzlimit";
                    case "Balance": return "Guthaben";
                    case "Forgot password?": return "Passwort vergessen?";
                    case "The miner is incompatible with this algorithm or GPU.": return "Der Miner ist mit diesem Algorithmus oder GPU nicht kompatibel.";
                    case "Open the primary Telmevio LAN panel and connect your phone to the same network to update firmware.": return "\u00d6ffnen Sie das prim\u00e4re Telmevio LAN Panel und verbinden Sie Ihr Telefon mit demselben Netzwerk, um Firmware zu aktualisieren.";
                    // The key keeps its leading space and its trailing comma and space, and the
                    // German result keeps the same surrounding spaces.
                    case " accepted, ": return " akzeptiert, ";
                    case "Finding the primary panel on your network\u2026": return "Das erste Panel auf Ihrem Netzwerk finden...";
                    case "Connected": return "Vernetzt";
                    case "Checking for updates\u2026": return "Check-in f\u00fcr Updates...";
                    case "Refresh in progress. Choose the coin again.": return "W\u00e4hlen Sie die M\u00fcnze erneut aus.";
                    case "Downtime": return "Ausfallzeit";
                    case "Settings": return "Einstellungen";
                    // "Net / day", with spaces around the slash, and "Net/day" without them are
                    // separate keys, and both appear in this table.
                    case "Net / day": return "Net / Tag";
                    case "Use a saved rig": return "Verwenden Sie eine gespeicherte Rig";
                    case "Panel HTTPS address in Tailscale": return "Panel HTTPS Adresse in Tailscale";
                    case "Rig status changed": return "Rig Status ge\u00e4ndert";
                    case "Opening your local account\u2026": return "Er\u00f6ffnung des lokalen Kontos...";
                    case "Confirm password": return "Passwort best\u00e4tigen";
                    case "TELMEVIO notifications enabled": return "TELMEVIO Benachrichtigungen aktiviert";
                    case "Connect panel over Tailscale?": return "Verbinden Sie das Panel \u00fcber Tailscale?";
                    case "Tap to open installation": return "Tippen Sie auf die offene Installation";
                    case "Searching for rigs on the local network\u2026": return "Suche nach Rigs auf dem lokalen Netzwerk...";
                    // The key ends with a trailing space, and the German result ends with one too.
                    case "This signs you out of LAN and Cloud on this phone. ": return "Diese Zeichen, dass Sie von LAN und Cloud auf diesem Telefon. ";
                    case "Re-enter the owner key.": return "Den Eigent\u00fcmerschl\u00fcssel erneut eingeben.";
                    case " rejected": return " abgelehnt";
                    case "TELMEVIO notifications disabled": return "TELMEVIO Benachrichtigungen deaktiviert";
                    case " GPU \u00b7 detected ": return "GPU \u00b7 erkannt";
                    case "Could not enable automatic updates.": return "Kann keine automatischen Updates aktivieren.";
                    case "Temperature limits": return "Temperaturbegrenzungen";
                    case "Action unavailable": return "Aktion nicht verf\u00fcgbar";
                    // "Check for updates", "Checking for updates…" and "Check whether a new
                    // version is available." are three separate keys, each matched only by its
                    // full text.
                    case "Check for updates": return "\u00dcberpr\u00fcfen Sie die Updates";
                    case "Update available": return "Update verf\u00fcgbar";
                    case "Stop all": return "Alle stoppen";
                    case "Continue with Telegram": return "Weiter mit Telegram";
                    case "Select setting": return "W\u00e4hlen Sie die Einstellung";
                    case "Rigs needing an update or owner key setup: ": return "Rigs, die ein Update oder ein Eigent\u00fcmer-Key-Setup ben\u00f6tigen:";
                    case "Not confirmed: ": return "Nicht best\u00e4tigt:";
                    case "Could not switch panels. Check unresolved commands.": return "Es konnte keine Schalttafeln wechseln. \u00dcberpr\u00fcfen Sie ungel\u00f6ste Befehle.";
                    case "Start mining?": return "Start Bergbau?";
                    case "Installed version": return "Installierte Version";
                    case "Sign in to access your rigs through Cloud.": return "Melden Sie sich an, um Ihre Rigs durch Cloud zu erreichen.";
                    // "Cloud region · ", with the middle dot and a space, and the plain "Cloud
                    // region" at the end of this table are separate keys.
                    case "Cloud region \u00b7 ": return "Cloud Region \u00b7 ";
                    case "Load the license before changing it.": return "Lade die Lizenz vor der \u00c4nderung.";
                    case "Temperature": return "Temperatur";
                    case "Ascending": return "Aufsteigend";
                    case "Refresh rig status": return "Aktualisieren der Rig Status";
                    case "App updates": return "App Updates";
                    case "Cloud region": return "Cloud Region";
                    // This is the German fallback. Any key not listed, for example "Name", "Rigs",
                    // "Offline", "Hashrate", "Tunnel off" or "Signed out", returns the English
                    // text unchanged. Each inner default returns, so control never falls through
                    // into the next language case.
                    default:
                        return english;
                }
            // The Spanish key set differs from the German one. It has "Name", "Rigs", "Offline",
            // "Hashrate", "Tunnel off", "Enter panel address" and "Net profit < 0". It has no
            // entry for "Simple", "Hardware", "Open Tailscale", "Farms and updates", "No hashrate"
            // or "Net / day", which return English here.
            case "es":
                // The same exact-match rule applies here. String case labels within one switch
                // must be distinct, so adding a key that this table already lists does not
                // compile.
                switch (english) {
                    case "Connect to the farm\u2019s local network to sign in.": return "Conectarse a la red local de la granja para iniciar sesi\u00f3n.";
                    case "Recovery key": return "Recuperaci\u00f3n clave";
                    case "Sign in to LAN": return "Iniciar sesi\u00f3n en LAN";
                    case "Could not check or download the update.": return "No se pudo comprobar o descargar la actualizaci\u00f3n.";
                    case "United States": return "Estados Unidos";
                    case "Update the rig to load coin profiles.": return "Actualizar la plataforma para cargar perfiles de monedas.";
                    case "Memory": return "Memoria";
                    case "Creating your account\u2026": return "Creando tu cuenta...";
                    case "Miner ": return "Miner";
                    case "Mining": return "Minando";
                    case "Looking for your rigs\u2026": return "Buscando tus equipos\u2026";
                    case "No LAN panel with this rig and coin profiles was found.": return "No se encontr\u00f3 un panel LAN con esta plataforma y perfiles de monedas.";
                    case "Collapse details": return "Detalles del colapso";
                    case "Local account": return "Cuenta local";
                    case "GPU data unavailable": return "GPU datos no disponibles";
                    case "Fetching farm settings\u2026": return "Consiguiendo ajustes de granja...";
                    case "License details unavailable": return "Detalles de la licencia no disponibles";
                    case "Profit": return "Beneficio";
                    case "Check the rig address and connection.": return "Compruebe la direcci\u00f3n y la conexi\u00f3n de la plataforma.";
                    case "Rigs: ": return "Rigs:";
                    case "Russia": return "Rusia";
                    case " (incompatible)": return "(incompatible)";
                    case "Cancelled": return "Cancelada";
                    // "Enter panel address" is in the es, pt and zh tables but not de, where it
                    // returns English.
                    case "Enter panel address": return "Ingrese la direcci\u00f3n del panel";
                    case "Create local account": return "Crear cuenta local";
                    case "Restore access": return "Recuperar acceso";
                    case "Uptime": return "Tiempo activo";
                    case "Optional connections": return "Conexiones opcionales";
                    case "Enter the panel\u2019s HTTPS address ending in .ts.net": return "Introduzca la direcci\u00f3n HTTPS del panel terminando en .ts.net";
                    case "Connect": return "Conectar";
                    case "The rig is online and the miner is stopped.": return "La plataforma est\u00e1 en l\u00ednea y el minero se detiene.";
                    case "Tunnel on": return "Tunel en";
                    case "Farm settings changed. Reopen this section.": return "Los ajustes de granja cambiaron.";
                    case "The passwords do not match.": return "Las contrase\u00f1as no coinciden.";
                    case "Automatic updates": return "Actualizaciones autom\u00e1ticas";
                    case "Mining ": return "Miner\u00eda";
                    case "Android could not open the installer.": return "Android no pod\u00eda abrir el instalador.";
                    case "Connect to the farm\u2019s local network and check your local account details.": return "Con\u00e9ctese a la red local de la granja y compruebe los detalles de su cuenta local.";
                    // "Sign out of Cloud" is a separate key from "Sign out", "Sign out?" and "Sign
                    // out on this phone", and all four are listed in this table.
                    case "Sign out of Cloud": return "Salir de Cloud";
                    case "Refresh the rig and reopen this window.": return "Refresca la plataforma y vuelve a abrir esta ventana.";
                    case "LAN panel unavailable. Open TELMEVIO on a computer on this network using the same local account.": return "Panel LAN no disponible. Abra TELMEVIO en un ordenador de esta red utilizando la misma cuenta local.";
                    case "TELMEVIO updates": return "Actualizaciones de TELMEVIO";
                    case "Rig view": return "Vista de equipos";
                    case "Settings request timed out": return "Solicitud de configuraci\u00f3n cronometrada";
                    case "You have the latest version.": return "Tienes la \u00faltima versi\u00f3n.";
                    case "Efficiency": return "Eficiencia";
                    case "Mining / registered GPUs: ": return "Miner\u00eda / registrada GPUs :";
                    case "Rig settings": return "Ajustes del equipo";
                    case "Use the same local account as on your computer.": return "Utilice la misma cuenta local que en su computadora.";
                    case "Expand details": return "Ampliar detalles";
                    case "Sign out?": return "\u00bfCerrar sesi\u00f3n?";
                    case "Farm settings are unavailable. Connect to your local network or sign in to TELMEVIO Cloud.": return "Los ajustes de granja no est\u00e1n disponibles. Con\u00e9ctese a su red local o inicie sesi\u00f3n en TELMEVIO Cloud .";
                    case "Could not open Tailscale or the app store.": return "No pod\u00eda abrir Tailscale o la tienda de aplicaciones.";
                    case "Disconnected": return "Desconectado";
                    case "Signed in": return "Firmada";
                    case "Revenue / day": return "Ingresos al d\u00eda";
                    case " (incomplete)": return "(incompleto)";
                    case "Enter your saved TELMEVIO recovery key to access your rigs.": return "Introduzca su clave de recuperaci\u00f3n de TELMEVIO guardada para acceder a sus plataformas.";
                    case "Sign in to the panel over Tailscale": return "Inicia sesi\u00f3n en el panel sobre Tailscale";
                    case "Check GPU \u00b7 ": return "Comprobaci\u00f3n GPU \u00b7";
                    case "Primary account": return "Cuenta primaria";
                    // The key contains a literal "<" and "0". The lookup compares text only and
                    // never evaluates a number.
                    case "Net profit < 0": return "Ganancia neta < 0";
                    case "Sign in to TELMEVIO Cloud to load these settings.": return "Inicie sesi\u00f3n en TELMEVIO Cloud para cargar esta configuraci\u00f3n.";
                    case "Reboot this rig?": return "\u00bfReiniciar esta plataforma?";
                    case "GPU not detected": return "GPU no detectados";
                    case "The primary LAN panel could not find this rig or does not support firmware updates.": return "El panel primario LAN no pudo encontrar esta plataforma o no admite actualizaciones de firmware.";
                    case "Check your TELMEVIO recovery key.": return "Comprueba tu llave de recuperaci\u00f3n TELMEVIO.";
                    case "Farm settings are unavailable for this connection.": return "Los ajustes de granja no est\u00e1n disponibles para esta conexi\u00f3n.";
                    case "Sign out on this phone": return "Cerrar sesi\u00f3n en este tel\u00e9fono";
                    case "Net/day": return "Neto/d\u00eda";
                    case "Settings unavailable": return "Ajustes no disponibles";
                    case "No rig announcements received. Check your local network.": return "No se recibieron anuncios de plataformas. Compruebe su red local.";
                    case "Connection lost \u00b7 retrying automatically": return "Conexi\u00f3n perdida \u00b7 reingreso autom\u00e1tico";
                    case "Advanced": return "Avanzado";
                    case "Stopped: ": return "Detenido:";
                    case "Setting": return "Perfil";
                    case "Login: 3\u201364 letters or digits, . _ @ - allowed. Password: 10\u2013128 characters.": return "Login: 3\u201364 letras o d\u00edgitos, . _ @ - permitido. Contrase\u00f1a: 10\u2013128 caracteres.";
                    case "Shares ": return "Compartidas";
                    case "Sign in": return "Iniciar sesi\u00f3n";
                    case "Mining profiles": return "Perfiles de miner\u00eda";
                    case "Renaming this rig is unavailable on the primary LAN panel.": return "Renombrar esta plataforma no est\u00e1 disponible en el panel LAN.";
                    case "Check the VPN address and owner key.": return "Compruebe la direcci\u00f3n VPN y la clave del propietario.";
                    case "Monitoring": return "Supervisi\u00f3n";
                    case "Remove from this device": return "Retirar de este dispositivo";
                    case "Connect a rig to view its status.": return "Conectar una plataforma para ver su estado.";
                    case " \u00b7 Verified on this rig": return "\u00b7 Verificado en esta plataforma";
                    case "Could not authorize rigs: ": return "No pod\u00eda autorizar a las plataformas:";
                    case "GPU temp": return "Temperatura de GPU";
                    case "Could not save access on this device. Try again.": return "No se puede guardar el acceso en este dispositivo. Int\u00e9ntalo de nuevo.";
                    case "Needs attention": return "Requiere atenci\u00f3n";
                    case "Choose rig": return "Elija la plataforma";
                    case "Stopped": return "Detenido";
                    case "Offline: ": return "Sin conexi\u00f3n:";
                    case "Start all": return "Iniciar todos";
                    case "Started: ": return "Comenz\u00f3:";
                    // "Tunnel on" has an entry in every table, while "Tunnel off" appears only in
                    // es, pt and zh.
                    case "Tunnel off": return "Tunel apagado";
                    case "Stop mining?": return "\u00bfDetener la miner\u00eda?";
                    case "Apply these rig settings?": return "\u00bfAplicar estos ajustes de plataforma?";
                    case " V": return "V";
                    case " m": return "m";
                    case " d ": return "d";
                    case " h ": return "h";
                    case " mV": return "mV";
                    case "Welcome back.": return "Te damos la bienvenida de nuevo.";
                    case "Back": return "Volver";
                    case "Core": return "B.";
                    case "Mem ": return "Mem";
                    // "Name" appears in the es, pt and zh tables. Under a German default locale it
                    // is returned in English.
                    case "Name": return "Nombre";
                    // "Rigs" without a colon is a different key from "Rigs: ", and only es and zh
                    // list it.
                    case "Rigs": return "Equipos";
                    case "Stop": return "Detener";
                    case "Account and connections": return "Cuenta y conexiones";
                    case "Close": return "Cerrar";
                    case "Login": return "Usuario";
                    case "Power": return "Potencia";
                    case "Start": return "Iniciar";
                    case "The update could not be verified. Check for updates again.": return "La actualizaci\u00f3n no puede ser verificada. Revisar las actualizaciones de nuevo.";
                    // "Offline" without a colon and "Offline: " with a colon and space are
                    // separate keys, and this table handles both.
                    case "Offline": return "Sin conexi\u00f3n";
                    case "Check whether a new version is available.": return "Comprueba si hay una nueva versi\u00f3n disponible.";
                    case "Waiting for profiles from Mining profiles.": return "Esperando perfiles de perfil de Miner\u00eda.";
                    case "Request expired": return "Solicitud expirada";
                    case "Rig notifications": return "Notificaciones de Rig";
                    case "Management": return "Gesti\u00f3n";
                    // "Hashrate" with a capital H is its own key. "No hashrate" is a different key
                    // with no Spanish entry, so it comes back in English.
                    case "Hashrate": return "Tasa de hash";
                    case "Install Tailscale": return "Instalar Tailscale";
                    case "Unexpected stop": return "Parada no esperada";
                    case "Command accepted": return "Comando aceptado";
                    case "GPU profiles": return "GPU perfiles";
                    case "TELMEVIO updates when the phone is idle. If Android requires confirmation, TELMEVIO sends a notification.": return "TELMEVIO actualizaciones cuando el tel\u00e9fono est\u00e1 vac\u00edo. Si Android requiere confirmaci\u00f3n, TELMEVIO env\u00eda una notificaci\u00f3n.";
                    case "To reconnect your local account, you\u2019ll need to be on the farm\u2019s local network.": return "Para reconectar su cuenta local, tendr\u00e1 que estar en la red local de la granja.";
                    case "Sign in or out in the Tailscale app. Use the same Tailscale network on your phone and panel.": return "Inicie sesi\u00f3n o salga en la aplicaci\u00f3n Tailscale. Utilice la misma red de Tailscale en su tel\u00e9fono y panel.";
                    case "Sign out": return "Cerrar sesi\u00f3n";
                    case "Remove this rig from this device?": return "\u00bfRetirar esta plataforma de este dispositivo?";
                    case "Connect to the primary Telmevio LAN panel to rename this rig.": return "Con\u00e9ctese al panel Telmevio LAN primario para cambiar el nombre de esta plataforma.";
                    case "GPU results": return "Resultados de GPU";
                    case "Gross/day": return "Bruto/d\u00eda";
                    case "Rig problems": return "Problemas de auge";
                    // "Ready to install", "Install update" and "Tap to open installation" are
                    // distinct keys. "Ready to install" is absent from the German table.
                    case "Ready to install": return "Listo para instalar";
                    case "Temperature unavailable": return "Temperatura no disponible";
                    case "Continue with Google": return "Continuar con Google";
                    case "Temperature limit reached": return "L\u00edmite de temperatura alcanzado";
                    case "Install update": return "Actualizaci\u00f3n de instalaci\u00f3n";
                    case "Command unconfirmed. Check the rig status.": return "Comando sin confirmar.";
                    case "Wait for the current search.": return "Espera la b\u00fasqueda actual.";
                    case "Rig unavailable": return "Rig no disponible";
                    case "Descending": return "Descendente";
                    case "Reboot rig": return "Reiniciar equipo";
                    case "Complete this profile in Mining profiles.": return "Completa este perfil en perfiles de Miner\u00eda.";
                    case "Save your login and password. Use them in TELMEVIO on your computer to set up your rigs.": return "Guarda tu login y contrase\u00f1a. \u00dasalos en TELMEVIO en tu computadora para configurar tus plataformas.";
                    case "Unavailable": return "No est\u00e1 disponible";
                    // "Signed out" and "Signed in" are separate keys, and "Signed out" has no
                    // German entry.
                    case "Signed out": return "Sesi\u00f3n cerrada";
                    case "Allow TELMEVIO to install apps in Android settings and try again.": return "Permitir TELMEVIO instalar aplicaciones en la configuraci\u00f3n Android e intentar de nuevo.";
                    case "Rig address": return "Direcci\u00f3n del equipo";
                    case "Request failed": return "La solicitud fall\u00f3";
                    case "Back to sign in": return "Volver a iniciar sesi\u00f3n";
                    // "Connecting" is in the es, pt and zh tables, so a German default locale
                    // shows it in English.
                    case "Connecting": return "Conexi\u00f3n";
                    case "Sort rigs by": return "Ordenar equipos por";
                    case "Thermal protection": return "Protecci\u00f3n t\u00e9rmica";
                    case "Password": return "Contrase\u00f1a";
                    case "Over license limit": return "M\u00e1s l\u00edmite de licencia";
                    case "Balance": return "Saldo";
                    case "Forgot password?": return "\u00bfOlvid\u00f3 la contrase\u00f1a?";
                    case "The miner is incompatible with this algorithm or GPU.": return "El minero es incompatible con este algoritmo o GPU.";
                    case "Open the primary Telmevio LAN panel and connect your phone to the same network to update firmware.": return "Abra el panel Telmevio LAN primario y conecte su tel\u00e9fono a la misma red para actualizar firmware.";
                    case " accepted, ": return " aceptado, ";
                    case "Finding the primary panel on your network\u2026": return "Encontrar el panel primario en su red...";
                    case "Connected": return "Conectado";
                    case "Checking for updates\u2026": return "Comprobando actualizaciones...";
                    case "Refresh in progress. Choose the coin again.": return "Refrescante en progreso. Elige la moneda de nuevo.";
                    case "Downtime": return "Tiempo inactivo";
                    case "Settings": return "Ajustes";
                    case "Use a saved rig": return "Use una plataforma guardada";
                    case "Panel HTTPS address in Tailscale": return "Direcci\u00f3n HTTPS del panel en Tailscale";
                    case "Rig status changed": return "Modificaci\u00f3n del estado de la matr\u00edcula";
                    case "Opening your local account\u2026": return "Abrir su cuenta local...";
                    case "Confirm password": return "Confirma la contrase\u00f1a";
                    case "TELMEVIO notifications enabled": return "TELMEVIO notificaciones habilitadas";
                    case "Connect panel over Tailscale?": return "\u00bfConectar el panel sobre Tailscale?";
                    case "Tap to open installation": return "Pulsa para abrir la instalaci\u00f3n";
                    case "Searching for rigs on the local network\u2026": return "Buscando equipos en la red local...";
                    case "This signs you out of LAN and Cloud on this phone. ": return "Esto le indica que sale de LAN y Cloud en este tel\u00e9fono. ";
                    case "Re-enter the owner key.": return "Vuelve a entrar en la llave del propietario.";
                    case " rejected": return " rechazada";
                    case "TELMEVIO notifications disabled": return "TELMEVIO notificaciones de discapacidad";
                    case " GPU \u00b7 detected ": return "GPU \u00b7 detectado";
                    case "Could not enable automatic updates.": return "No pod\u00eda permitir actualizaciones autom\u00e1ticas.";
                    case "Temperature limits": return "L\u00edmites de temperatura";
                    case "Action unavailable": return "Acci\u00f3n no disponible";
                    case "Check for updates": return "Comprobaci\u00f3n de actualizaciones";
                    case "Update available": return "Actualizaci\u00f3n disponible";
                    case "Stop all": return "Detener todos";
                    case "Continue with Telegram": return "Continuar con Telegram";
                    case "Select setting": return "Seleccionar configuraci\u00f3n";
                    case "Rigs needing an update or owner key setup: ": return "Rigs necesita una actualizaci\u00f3n o configuraci\u00f3n de clave del propietario:";
                    case "Not confirmed: ": return "No est\u00e1 confirmado:";
                    case "Could not switch panels. Check unresolved commands.": return "No pod\u00eda cambiar los paneles. Compruebe los comandos no resueltos.";
                    case "Start mining?": return "\u00bfEmpiezar la miner\u00eda?";
                    case "Installed version": return "Versi\u00f3n instalada";
                    case "Sign in to access your rigs through Cloud.": return "Inicia sesi\u00f3n para acceder a tus plataformas a trav\u00e9s de Cloud .";
                    case "Cloud region \u00b7 ": return "Regi\u00f3n Cloud \u00b7 ";
                    case "Load the license before changing it.": return "Cargue la licencia antes de cambiarla.";
                    case "Temperature": return "Temperatura";
                    case "Ascending": return "Ascendente";
                    case "Refresh rig status": return "Estado de la plataforma de reserva";
                    case "App updates": return "Actualizaciones de aplicaciones";
                    case "Cloud region": return "Cloud regi\u00f3n";
                    // This is the Spanish fallback. Keys such as "Simple", "Miner log", "Rename
                    // rig" or "Profitability" reach it and come back unchanged.
                    default:
                        return english;
                }
            // The Portuguese branch is chosen for any locale whose language is pt, whatever the
            // region. It lists "Miner log", "Rename rig" and "Profitability", which the German and
            // Spanish tables lack. It has no entry for "Rigs", "Offline" or "Hardware".
            case "pt":
                switch (english) {
                    case "Connect to the farm\u2019s local network to sign in.": return " Conecte-se \u00e0 rede local da fazenda para entrar.";
                    case "Recovery key": return "Chave de recupera\u00e7\u00e3o";
                    case "Sign in to LAN": return " Assine em LAN";
                    case "Could not check or download the update.": return "N\u00e3o foi poss\u00edvel verificar ou baixar a atualiza\u00e7\u00e3o.";
                    case "United States": return "Estados Unidos";
                    case "Update the rig to load coin profiles.": return "Atualizar o equipamento para carregar perfis de moedas.";
                    case "Memory": return "Mem\u00f3ria";
                    case "Creating your account\u2026": return "Criando sua conta...";
                    case "Miner ": return "Miner";
                    case "Mining": return "Minerando";
                    case "Looking for your rigs\u2026": return "Buscando seus rigs\u2026";
                    case "No LAN panel with this rig and coin profiles was found.": return " N\u00e3o foi encontrado nenhum painel LAN com esta plataforma e perfis de moedas.";
                    case "Collapse details": return "Recolher os detalhes";
                    case "Local account": return "Conta local";
                    case "GPU data unavailable": return "GPU dados n\u00e3o dispon\u00edveis";
                    case "Fetching farm settings\u2026": return "Obtendo configura\u00e7\u00f5es da fazenda...";
                    case "License details unavailable": return "Dados da licen\u00e7a n\u00e3o dispon\u00edveis";
                    case "Profit": return "Lucro";
                    case "Check the rig address and connection.": return "Verifique o endere\u00e7o do equipamento e a liga\u00e7\u00e3o.";
                    case "Rigs: ": return "Rodas:";
                    case "Russia": return " R\u00fassia";
                    case " (incompatible)": return "(incompat\u00edvel)";
                    case "Simple": return "Simples";
                    case "Cancelled": return "Cancelado";
                    case "Enter panel address": return " Digite o endere\u00e7o do painel";
                    case "Create local account": return " Criar conta local";
                    case "Restore access": return "Recuperar acesso";
                    case "Uptime": return "Tempo ativo";
                    case "Optional connections": return " Liga\u00e7\u00f5es opcionais";
                    case "Enter the panel\u2019s HTTPS address ending in .ts.net": return " Digite o endere\u00e7o HTTPS do painel que termina em .ts.net";
                    case "Connect": return " Ligar";
                    case "The rig is online and the miner is stopped.": return "O equipamento est\u00e1 online e o mineiro est\u00e1 parado.";
                    case "Tunnel on": return "T\u00fanel ligado";
                    case "Farm settings changed. Reopen this section.": return "A configura\u00e7\u00e3o da quinta foi alterada. Reabrir esta sec\u00e7\u00e3o.";
                    case "The passwords do not match.": return "As senhas n\u00e3o coincidem.";
                    case "Automatic updates": return "Actualiza\u00e7\u00f5es autom\u00e1ticas";
                    // "Miner log" is matched here and in zh. In de and es the same key returns
                    // English.
                    case "Miner log": return "Registo do mineiro";
                    case "Mining ": return "Minera\u00e7\u00e3o";
                    case "Android could not open the installer.": return "Android n\u00e3o foi poss\u00edvel abrir o instalador.";
                    case "Connect to the farm\u2019s local network and check your local account details.": return "Conecte-se \u00e0 rede local da fazenda e verifique os detalhes da sua conta local.";
                    case "Sign out of Cloud": return "Sair da Cloud";
                    case "Refresh the rig and reopen this window.": return "Atualizar a plataforma e reabrir esta janela.";
                    case "LAN panel unavailable. Open TELMEVIO on a computer on this network using the same local account.": return "Painel LAN n\u00e3o dispon\u00edvel. Abra TELMEVIO em um computador nesta rede usando a mesma conta local.";
                    case "TELMEVIO updates": return "Atualiza\u00e7\u00f5es do TELMEVIO";
                    case "Rig view": return "Visualiza\u00e7\u00e3o dos rigs";
                    case "Settings request timed out": return "A solicita\u00e7\u00e3o de configura\u00e7\u00f5es expirou";
                    case "You have the latest version.": return "Tens a \u00faltima vers\u00e3o.";
                    case "Efficiency": return "Efici\u00eancia";
                    case "Mining / registered GPUs: ": return "Minera\u00e7\u00e3o / registado GPUs :";
                    case "Rig settings": return "Configura\u00e7\u00f5es do rig";
                    case "Use the same local account as on your computer.": return "Use a mesma conta local que no seu computador.";
                    case "Expand details": return "Expandir detalhes";
                    case "Sign out?": return " Sair?";
                    case "Farm settings are unavailable. Connect to your local network or sign in to TELMEVIO Cloud.": return "Configura\u00e7\u00f5es da fazenda n\u00e3o est\u00e3o dispon\u00edveis. Conecte-se \u00e0 sua rede local ou entre em TELMEVIO Cloud .";
                    case "Could not open Tailscale or the app store.": return " N\u00e3o foi poss\u00edvel abrir o Tailscale ou o app store.";
                    case "Disconnected": return " Desligado";
                    case "Signed in": return " Assinado em";
                    case "Revenue / day": return "Receita por dia";
                    case " (incomplete)": return "(incompleto)";
                    case "Enter your saved TELMEVIO recovery key to access your rigs.": return "Digite sua chave de recupera\u00e7\u00e3o TELMEVIO salvo para acessar seus equipamentos.";
                    case "Sign in to the panel over Tailscale": return " Iniciar sess\u00e3o no painel sobre Tailscale";
                    case "Check GPU \u00b7 ": return "Verificar GPU \u00b7";
                    case "Primary account": return "Conta prim\u00e1ria";
                    case "Net profit < 0": return "Lucro l\u00edquido < 0";
                    case "Sign in to TELMEVIO Cloud to load these settings.": return "Inicie sess\u00e3o em TELMEVIO Cloud para carregar estas configura\u00e7\u00f5es.";
                    case "Reboot this rig?": return "Reiniciar esta plataforma?";
                    case "GPU not detected": return "GPU n\u00e3o detectado";
                    case "The primary LAN panel could not find this rig or does not support firmware updates.": return "O painel principal LAN n\u00e3o conseguiu encontrar esta plataforma ou n\u00e3o suporta atualiza\u00e7\u00f5es de firmware.";
                    case "Check your TELMEVIO recovery key.": return "Verifique a sua chave de recupera\u00e7\u00e3o TELMEVIO.";
                    case "Farm settings are unavailable for this connection.": return "As configura\u00e7\u00f5es da fazenda est\u00e3o indispon\u00edveis para esta conex\u00e3o.";
                    case "Sign out on this phone": return "Sair neste telefone";
                    case "Net/day": return "L\u00edquido/dia";
                    case "Settings unavailable": return "Configura\u00e7\u00f5es indispon\u00edvel";
                    case "No rig announcements received. Check your local network.": return "Nenhum an\u00fancio recebido da plataforma. Verifique a sua rede local.";
                    case "Connection lost \u00b7 retrying automatically": return "Conex\u00e3o perdida \u00b7 retentando automaticamente";
                    case "Advanced": return "Avan\u00e7ado";
                    case "Stopped: ": return "Parado:";
                    case "Setting": return "Perfil";
                    case "Login: 3\u201364 letters or digits, . _ @ - allowed. Password: 10\u2013128 characters.": return "Login: 3\u201364 letras ou d\u00edgitos, . _ @ - permitido. Senha: 10\u2013128 caracteres.";
                    case "No hashrate": return "Sem hashrate";
                    case "Shares ": return "Ac\u00e7\u00f5es";
                    case "Sign in": return "Entrar";
                    case "Mining profiles": return "Perfis de minera\u00e7\u00e3o";
                    case "Renaming this rig is unavailable on the primary LAN panel.": return "Renomear esta plataforma n\u00e3o est\u00e1 dispon\u00edvel no painel principal LAN.";
                    case "Check the VPN address and owner key.": return "Verifique o endere\u00e7o VPN e a chave do propriet\u00e1rio.";
                    case "Monitoring": return "Monitoriza\u00e7\u00e3o";
                    case "Remove from this device": return "Remover deste dispositivo";
                    case "Connect a rig to view its status.": return "Conecte uma plataforma para visualizar seu status.";
                    case " \u00b7 Verified on this rig": return "\u00b7 Verificado nesta plataforma";
                    case "Could not authorize rigs: ": return "N\u00e3o foi poss\u00edvel autorizar as plataformas:";
                    case "GPU temp": return "Temperatura da GPU";
                    case "Could not save access on this device. Try again.": return "N\u00e3o foi poss\u00edvel salvar o acesso neste dispositivo. Tente novamente.";
                    case "Needs attention": return "Requer aten\u00e7\u00e3o";
                    case "Choose rig": return "Escolher o rig";
                    case "Stopped": return "Parado";
                    case "Offline: ": return "Desligado:";
                    case "Start all": return "Iniciar todos";
                    case "Started: ": return "Iniciado:";
                    case "Tunnel off": return "T\u00fanel desligado";
                    case "Stop mining?": return "Parar de minerar?";
                    case "Apply these rig settings?": return "Aplicar estas configura\u00e7\u00f5es do equipamento?";
                    case " V": return "V";
                    case " m": return "m";
                    case " d ": return "d";
                    case " h ": return "h";
                    case " mV": return "mV";
                    case "Welcome back.": return "Que bom ter voc\u00ea de volta.";
                    case "Back": return "Voltar";
                    case "Core": return "Principal";
                    case "Mem ": return "Mem";
                    // "Name" is listed here as in es and zh, but "Rigs" without a colon has no
                    // Portuguese entry.
                    case "Name": return "Nome";
                    case "Stop": return "Parar";
                    case "Account and connections": return "Conta e conex\u00f5es";
                    case "Close": return "Fechar";
                    case "Login": return "Usu\u00e1rio";
                    case "Power": return "Pot\u00eancia";
                    case "Start": return "Iniciar";
                    case "The update could not be verified. Check for updates again.": return "A atualiza\u00e7\u00e3o n\u00e3o p\u00f4de ser verificada. Verifique se h\u00e1 atualiza\u00e7\u00f5es novamente.";
                    case "Check whether a new version is available.": return "Verifique se uma nova vers\u00e3o est\u00e1 dispon\u00edvel.";
                    case "Waiting for profiles from Mining profiles.": return "\u00c0 espera de perfis de perfis de minera\u00e7\u00e3o.";
                    case "Request expired": return "Pedido expirado";
                    case "Rig notifications": return "Notifica\u00e7\u00f5es do Rig";
                    case "Management": return " Gest\u00e3o";
                    case "Farms and updates": return " Fazendas e atualiza\u00e7\u00f5es";
                    case "Hashrate": return "Taxa de hash";
                    case "Open Tailscale": return "Escalana de cauda aberta";
                    case "Install Tailscale": return " Instalar escala de caudas";
                    case "Unexpected stop": return "Parada inesperada";
                    case "Command accepted": return "Comando aceite";
                    case "GPU profiles": return "GPU perfis";
                    case "TELMEVIO updates when the phone is idle. If Android requires confirmation, TELMEVIO sends a notification.": return "TELMEVIO actualiza quando o telefone est\u00e1 inactivo. Se o Android necessitar de confirma\u00e7\u00e3o, o TELMEVIO envia uma notifica\u00e7\u00e3o.";
                    case "To reconnect your local account, you\u2019ll need to be on the farm\u2019s local network.": return "Para reconectar sua conta local, voc\u00ea precisar\u00e1 estar na rede local da fazenda.";
                    case "Sign in or out in the Tailscale app. Use the same Tailscale network on your phone and panel.": return " Inicie sess\u00e3o ou saia no aplicativo Tailscale. Use a mesma rede Tailscale no seu telefone e painel.";
                    case "Sign out": return "Sair";
                    case "Remove this rig from this device?": return "Remover esta plataforma deste dispositivo?";
                    case "Connect to the primary Telmevio LAN panel to rename this rig.": return " Ligue-se ao painel principal Telmevio LAN para renomear esta plataforma.";
                    case "GPU results": return "Resultados da GPU";
                    case "Gross/day": return "Bruto/dia";
                    case "Rig problems": return "Problemas com o equipamento";
                    case "Ready to install": return "Pronto para instalar";
                    case "Temperature unavailable": return "Temperatura indispon\u00edvel";
                    case "Continue with Google": return " Continuar com o Google";
                    case "Temperature limit reached": return "Limite de temperatura atingido";
                    case "Install update": return "Instalar atualiza\u00e7\u00e3o";
                    // "Rename rig" exists only in the pt and zh tables, so German and Spanish
                    // default locales show it in English.
                    case "Rename rig": return "Mudar o nome da plataforma";
                    case "Command unconfirmed. Check the rig status.": return "Comando n\u00e3o confirmado, verifique o estado da plataforma.";
                    case "Wait for the current search.": return "Espere pela pesquisa atual.";
                    case "Rig unavailable": return "Equipamento n\u00e3o dispon\u00edvel";
                    case "Descending": return "Decrescente";
                    case "Reboot rig": return "Reiniciar rig";
                    case "Complete this profile in Mining profiles.": return "Complete este perfil em perfis de minera\u00e7\u00e3o.";
                    case "Save your login and password. Use them in TELMEVIO on your computer to set up your rigs.": return "Salve seu login e senha. Use-os em TELMEVIO em seu computador para configurar suas plataformas.";
                    case "Unavailable": return "Indispon\u00edvel";
                    case "Signed out": return "Sess\u00e3o terminada";
                    case "Allow TELMEVIO to install apps in Android settings and try again.": return "Permitir TELMEVIO para instalar aplicativos em Android configura\u00e7\u00f5es e tentar novamente.";
                    case "Rig address": return "Endere\u00e7o do rig";
                    case "Request failed": return "O pedido falhou";
                    case "Back to sign in": return "Voltar para iniciar sess\u00e3o";
                    case "Connecting": return "Conectando";
                    case "Sort rigs by": return "Ordenar rigs por";
                    case "Thermal protection": return "Protec\u00e7\u00e3o t\u00e9rmica";
                    case "Password": return "Senha";
                    case "Over license limit": return "Sobre o limite de licen\u00e7a";
                    case "Balance": return "Saldo";
                    case "Forgot password?": return "Esqueceste-te da senha?";
                    case "The miner is incompatible with this algorithm or GPU.": return "O mineiro \u00e9 incompat\u00edvel com este algoritmo ou GPU .";
                    case "Open the primary Telmevio LAN panel and connect your phone to the same network to update firmware.": return " Abra o painel principal Telmevio LAN e conecte o telefone \u00e0 mesma rede para atualizar firmware.";
                    case " accepted, ": return " aceite, ";
                    case "Finding the primary panel on your network\u2026": return " Encontrar o painel prim\u00e1rio na sua rede...";
                    case "Connected": return " Ligado";
                    case "Checking for updates\u2026": return "A verificar as actualiza\u00e7\u00f5es...";
                    case "Refresh in progress. Choose the coin again.": return "Atualizar em progresso. Escolha a moeda novamente.";
                    case "Downtime": return "Tempo inativo";
                    case "Settings": return "Configura\u00e7\u00f5es";
                    // "Net / day" has entries in de, pt and zh, while es has only "Net/day".
                    case "Net / day": return "L\u00edquido / dia";
                    case "Use a saved rig": return "Usar uma plataforma salva";
                    case "Panel HTTPS address in Tailscale": return " Endere\u00e7o HTTPS do painel na escala de caudas";
                    case "Rig status changed": return "O estado do equipamento foi alterado";
                    case "Opening your local account\u2026": return "A abrir a sua conta local...";
                    case "Confirm password": return "Confirme a senha";
                    case "TELMEVIO notifications enabled": return "Notifica\u00e7\u00f5es TELMEVIO habilitadas";
                    case "Connect panel over Tailscale?": return "Conectar painel sobre Tailscale?";
                    case "Tap to open installation": return " Toque em para abrir a instala\u00e7\u00e3o";
                    case "Searching for rigs on the local network\u2026": return "Procurando por plataformas na rede local...";
                    case "This signs you out of LAN and Cloud on this phone. ": return " Isto d\u00e1-lhe um sinal de LAN e Cloud neste telefone. ";
                    case "Re-enter the owner key.": return "Volte a inserir a chave do propriet\u00e1rio.";
                    case " rejected": return " rejeitado";
                    case "TELMEVIO notifications disabled": return "TELMEVIO notifica\u00e7\u00f5es desactivadas";
                    case " GPU \u00b7 detected ": return "GPU \u00b7 detectado";
                    case "Could not enable automatic updates.": return "N\u00e3o foi poss\u00edvel activar as actualiza\u00e7\u00f5es autom\u00e1ticas.";
                    case "Temperature limits": return " Limites de temperatura";
                    case "Action unavailable": return "A\u00e7\u00e3o indispon\u00edvel";
                    case "Check for updates": return "Verificar as actualiza\u00e7\u00f5es";
                    case "Update available": return " Atualizar dispon\u00edvel";
                    case "Stop all": return "Parar todos";
                    case "Continue with Telegram": return " Continuar com Telegram";
                    case "Select setting": return "Seleccionar a op\u00e7\u00e3o";
                    case "Rigs needing an update or owner key setup: ": return "Rigs que necessitam de uma atualiza\u00e7\u00e3o ou configura\u00e7\u00e3o da chave do propriet\u00e1rio:";
                    case "Not confirmed: ": return "N\u00e3o confirmado:";
                    case "Could not switch panels. Check unresolved commands.": return " N\u00e3o foi poss\u00edvel mudar de painel. Verifique os comandos n\u00e3o resolvidos.";
                    case "Start mining?": return "Come\u00e7ar a minera\u00e7\u00e3o?";
                    case "Installed version": return "Vers\u00e3o instalada";
                    case "Sign in to access your rigs through Cloud.": return "Entre para acessar suas plataformas atrav\u00e9s de Cloud .";
                    case "Cloud region \u00b7 ": return " Regi\u00e3o Cloud \u00b7 ";
                    // "Profitability" and "Profit" are separate keys. "Profit" appears in every
                    // table, while "Profitability" appears only in pt and zh.
                    case "Profitability": return "Rendibilidade";
                    case "Load the license before changing it.": return "Carregue a licen\u00e7a antes de alter\u00e1-la.";
                    case "Temperature": return "Temperatura";
                    case "Ascending": return "Crescente";
                    case "Refresh rig status": return "Atualizar o status da plataforma";
                    case "App updates": return " Atualiza\u00e7\u00f5es de aplicativos";
                    case "Cloud region": return " Regi\u00e3o Cloud";
                    // This is the Portuguese fallback, and unlisted keys such as "Hardware" or
                    // "Offline" return the English text.
                    default:
                        return english;
                }
            // Russian does not use a table. The caller supplies the Russian text as the second
            // argument, and it is returned as is without english being examined. Example:
            // translate("Sign in", r) returns r under a Russian default locale, even if r is null,
            // and a null english does not throw on this path.
            case "ru":
                return russian;
            // The Chinese branch is selected for any zh locale, regardless of script or region. It
            // includes keys that some other tables lack, such as "Hardware", "Rigs", "Offline",
            // "Miner log", "Rename rig" and "Profitability".
            case "zh":
                switch (english) {
                    case "Connect to the farm\u2019s local network to sign in.": return "\u8fde\u901a\u519c\u573a\u7684\u672c\u5730\u7f51\u7edc\u62a5\u540d\u3002";
                    case "Recovery key": return "\u6062\u590d\u5bc6\u94a5";
                    case "Sign in to LAN": return "\u7b7e\u5230LAN";
                    case "Could not check or download the update.": return "\u65e0\u6cd5\u68c0\u67e5\u6216\u4e0b\u8f7d\u66f4\u65b0 \u3002";
                    case "United States": return " \u7f8e\u56fd";
                    case "Update the rig to load coin profiles.": return "\u66f4\u65b0\u77ff\u673a\u4ee5\u88c5\u5165\u786c\u5e01\u5256\u9762\u56fe \u3002";
                    case "Memory": return "\u663e\u5b58";
                    case "Creating your account\u2026": return "\u6b63\u5728\u521b\u5efa\u60a8\u7684\u8d26\u6237...";
                    case "Miner ": return "\u77ff\u5de5";
                    case "Mining": return "\u6316\u77ff\u4e2d";
                    case "Looking for your rigs\u2026": return "\u6b63\u5728\u67e5\u627e\u77ff\u673a\u2026";
                    case "No LAN panel with this rig and coin profiles was found.": return "\u672a\u627e\u5230\u5e26\u6709\u6b64\u77ff\u673a\u548c\u5e01\u79cd\u914d\u7f6e\u7684LAN\u9762\u677f\u3002";
                    case "Collapse details": return "\u6298\u53e0\u7ec6\u8282";
                    case "Local account": return "\u672c\u5730\u8d26\u6237";
                    case "GPU data unavailable": return "GPU \u65e0\u6570\u636e";
                    case "Fetching farm settings\u2026": return "\u6b63\u5728\u83b7\u53d6\u519c\u573a\u8bbe\u7f6e...";
                    case "License details unavailable": return "\u672a\u63d0\u4f9b\u8bb8\u53ef\u8bc1\u7ec6\u8282";
                    case "Profit": return "\u5229\u6da6";
                    case "Check the rig address and connection.": return "\u68c0\u67e5\u77ff\u673a\u5730\u5740\u548c\u8fde\u63a5";
                    case "Rigs: ": return "\u8f6e\u7801 :";
                    case "Russia": return " \u4fc4\u7f57\u65af";
                    case " (incompatible)": return " (\u4e0d\u517c\u5bb9)";
                    case "Simple": return "\u7b80\u6d01";
                    case "Cancelled": return "\u5df2\u53d6\u6d88";
                    case "Enter panel address": return "\u8f93\u5165\u9762\u677f\u5730\u5740";
                    case "Create local account": return "\u521b\u5efa\u672c\u5730\u8d26\u6237";
                    case "Restore access": return "\u6062\u590d\u8bbf\u95ee";
                    case "Uptime": return "\u8fd0\u884c\u65f6\u95f4";
                    case "Optional connections": return " \u53ef\u9009\u8fde\u63a5";
                    case "Enter the panel\u2019s HTTPS address ending in .ts.net": return "\u8f93\u5165\u4ee5.ts.net\u7ed3\u5c3e\u7684\u9762\u677f HTTPS \u5730\u5740";
                    case "Connect": return "\u8fde\u63a5";
                    case "The rig is online and the miner is stopped.": return "\u77ff\u673a\u5df2\u7ecf\u4e0a\u7ebf\u4e86 \u77ff\u5de5\u88ab\u963b\u6b62\u4e86";
                    case "Tunnel on": return "\u96a7\u9053\u6253\u5f00";
                    case "Farm settings changed. Reopen this section.": return "\u519c\u573a\u8bbe\u7f6e\u5df2\u66f4\u6539\u3002 \u91cd\u65b0\u6253\u5f00\u6b64\u90e8\u5206 \u3002";
                    case "The passwords do not match.": return "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4\u3002";
                    case "Automatic updates": return "\u81ea\u52a8\u66f4\u65b0";
                    case "Miner log": return "\u77ff\u5de5\u65e5\u5fd7";
                    case "Mining ": return "\u91c7\u77ff";
                    case "Android could not open the installer.": return "Android\u65e0\u6cd5\u6253\u5f00\u5b89\u88c5\u5668.";
                    case "Connect to the farm\u2019s local network and check your local account details.": return "\u8054\u7cfb\u519c\u573a\u7684\u672c\u5730\u7f51\u7edc,\u5e76\u67e5\u770b\u60a8\u7684\u672c\u5730\u8d26\u6237\u8be6\u60c5\u3002";
                    case "Sign out of Cloud": return "\u9000\u51faCloud";
                    case "Refresh the rig and reopen this window.": return "\u5237\u65b0\u77ff\u673a\u5e76\u91cd\u65b0\u6253\u5f00\u8fd9\u4e2a\u7a97\u53e3\u3002";
                    case "LAN panel unavailable. Open TELMEVIO on a computer on this network using the same local account.": return "LAN \u9762\u677f\u65e0\u6cd5\u4f7f\u7528\u3002 \u4f7f\u7528\u540c\u4e00\u672c\u5730\u8d26\u6237\u5728\u7f51\u7edc\u4e0a\u7684\u8ba1\u7b97\u673a\u4e0a\u6253\u5f00 TELMEVIO \u3002";
                    case "TELMEVIO updates": return "TELMEVIO \u66f4\u65b0";
                    case "Rig view": return "\u77ff\u673a\u89c6\u56fe";
                    case "Settings request timed out": return "\u8bbe\u7f6e\u8bf7\u6c42\u8d85\u65f6";
                    case "You have the latest version.": return "\u4f60\u6709\u6700\u65b0\u7684\u7248\u672c\u3002";
                    case "Efficiency": return "\u80fd\u6548";
                    case "Mining / registered GPUs: ": return "\u91c7\u77ff/\u767b\u8bb0GPUs:";
                    case "Rig settings": return "\u77ff\u673a\u8bbe\u7f6e";
                    case "Use the same local account as on your computer.": return "\u4f7f\u7528\u4e0e\u60a8\u7684\u8ba1\u7b97\u673a\u76f8\u540c\u7684\u672c\u5730\u8d26\u6237 \u3002";
                    case "Expand details": return "\u6269\u5c55\u7ec6\u8282";
                    case "Sign out?": return "\u9000\u51fa\u767b\u5f55?";
                    case "Farm settings are unavailable. Connect to your local network or sign in to TELMEVIO Cloud.": return "\u65e0\u6cd5\u8bbe\u7f6e\u519c\u573a\u3002 \u8bf7\u8fde\u63a5\u60a8\u7684\u672c\u5730\u7f51\u7edc\u6216\u7b7e\u540d\u5230 TELMEVIO Cloud \u3002";
                    case "Could not open Tailscale or the app store.": return "\u65e0\u6cd5\u6253\u5f00 Tailscale \u6216 app store \u3002";
                    case "Disconnected": return "\u65ad\u5f00\u8fde\u63a5";
                    case "Signed in": return "\u7b7e\u7f72\u4e8e";
                    case "Revenue / day": return "\u6bcf\u65e5\u6536\u5165";
                    case " (incomplete)": return "(\u672a\u5b8c\u6210) (\u4e2d\u6587(\u7b80\u4f53) ).";
                    case "Enter your saved TELMEVIO recovery key to access your rigs.": return "\u8f93\u5165\u60a8\u4fdd\u5b58\u7684TELMEVIO\u6062\u590d\u5bc6\u94a5\u4ee5\u8bbf\u95ee\u60a8\u7684\u77ff\u673a \u3002";
                    case "Sign in to the panel over Tailscale": return " \u5728 Tailscale \u4e0a\u5bf9\u9762\u677f\u7b7e\u540d";
                    case "Check GPU \u00b7 ": return "\u68c0\u67e5 GPU \u00b7 ";
                    case "Primary account": return " \u4e3b\u8981\u8d26\u6237";
                    case "Net profit < 0": return "\u51c0\u5229\u6da6 < 0";
                    case "Sign in to TELMEVIO Cloud to load these settings.": return "\u7b7e\u5165TELMEVIO Cloud \u6765\u88c5\u5165\u8fd9\u4e9b\u8bbe\u7f6e.";
                    case "Reboot this rig?": return "\u91cd\u5f00\u8fd9\u4e2a\u77ff\u673a?";
                    case "GPU not detected": return "GPU \u672a\u68c0\u6d4b";
                    case "The primary LAN panel could not find this rig or does not support firmware updates.": return "\u521d\u7ea7LAN\u53f7\u673a\u7ec4\u65e0\u6cd5\u627e\u5230\u8fd9\u4e00\u94bb\u673a,\u4e5f\u4e0d\u652f\u6301\u56fa\u4ef6\u66f4\u65b0\u3002";
                    case "Check your TELMEVIO recovery key.": return "\u8bf7\u68c0\u67e5\u60a8\u7684TELMEVIO\u6062\u590d\u5bc6\u94a5\u3002";
                    case "Farm settings are unavailable for this connection.": return "\u65e0\u6cd5\u4e3a\u6b64\u8fde\u63a5\u8bbe\u7f6e\u519c\u573a \u3002";
                    case "Sign out on this phone": return "\u5728\u6b64\u624b\u673a\u4e0a\u9000\u51fa\u767b\u5f55";
                    case "Net/day": return "\u51c0\u5229\u6da6/\u5929";
                    case "Settings unavailable": return "\u65e0\u6cd5\u8bbe\u7f6e";
                    case "No rig announcements received. Check your local network.": return "\u6ca1\u6709\u6536\u5230\u77ff\u673a\u901a\u77e5 \u8bf7\u68c0\u67e5\u60a8\u7684\u672c\u5730\u7f51\u7edc";
                    case "Connection lost \u00b7 retrying automatically": return "\u8fde\u63a5\u4e22\u5931 ^ \u81ea\u52a8\u91cd\u8bd5";
                    case "Advanced": return "\u9ad8\u7ea7";
                    case "Stopped: ": return "\u5df2\u505c\u6b62 :";
                    case "Setting": return "\u914d\u7f6e";
                    case "Login: 3\u201364 letters or digits, . _ @ - allowed. Password: 10\u2013128 characters.": return "\u767b\u5f55: 3\u201364\u4e2a\u5b57\u6bcd\u6216\u6570\u5b57,. _ @ - \u5141\u8bb8\u3002 \u5bc6\u7801: 10\u2013128\u4e2a\u5b57\u7b26\u3002";
                    case "No hashrate": return "\u65e0\u6563\u5217";
                    case "Shares ": return "\u80a1\u4efd";
                    case "Sign in": return "\u767b\u5f55";
                    case "Mining profiles": return "\u6316\u77ff\u914d\u7f6e";
                    case "Renaming this rig is unavailable on the primary LAN panel.": return "\u91cd\u547d\u540d\u8fd9\u53f0\u94bb\u673a\u5728LAN\u578b\u4e3b\u677f\u4e0a\u65e0\u6cd5\u4f7f\u7528\u3002";
                    case "Check the VPN address and owner key.": return "\u8bf7\u68c0\u67e5date=\u4e2d\u7684\u65e5\u671f\u503c (\u5e2e\u52a9) VPN \u5730\u5740\u548c\u6240\u6709\u8005\u5bc6\u94a5.";
                    case "Monitoring": return "\u76d1\u6d4b";
                    case "Remove from this device": return "\u4ece\u6b64\u8bbe\u5907\u4e2d\u5220\u9664";
                    case "Connect a rig to view its status.": return "\u8fde\u63a5\u4e00\u4e2a\u77ff\u673a\u67e5\u770b\u5176\u72b6\u6001 \u3002";
                    case " \u00b7 Verified on this rig": return "\u00b7 \u6838\u5b9e\u4e86\u8be5\u77ff\u673a";
                    case "Could not authorize rigs: ": return "\u65e0\u6cd5\u6388\u6743\u77ff\u673a :";
                    case "GPU temp": return "GPU \u6e29\u5ea6";
                    case "Could not save access on this device. Try again.": return "\u65e0\u6cd5\u4fdd\u5b58\u6b64\u8bbe\u5907\u7684\u8bbf\u95ee\u6743\u9650 \u3002 \u8bf7\u518d\u8bd5\u4e00\u6b21 \u3002";
                    case "Needs attention": return "\u9700\u8981\u5173\u6ce8";
                    case "Choose rig": return "\u9009\u62e9\u77ff\u673a";
                    case "Stopped": return "\u5df2\u505c\u6b62";
                    case "Offline: ": return "\u79bb\u7ebf :";
                    case "Start all": return "\u5168\u90e8\u542f\u52a8";
                    case "Started: ": return "\u5f00\u59cb :";
                    case "Tunnel off": return "\u96a7\u9053\u5173\u95ed";
                    case "Stop mining?": return "\u505c\u6b62\u91c7\u77ff?";
                    case "Apply these rig settings?": return "\u5e94\u7528\u8fd9\u4e9b\u77ff\u673a\u8bbe\u7f6e?";
                    // The unit-suffix keys follow the same whole-string rule as in the other
                    // tables. A suffix passed without its leading space does not match.
                    case " V": return "V";
                    case " m": return "m";
                    case " d ": return "d";
                    case " h ": return "h";
                    case " mV": return "mV \u6570\u5b57";
                    case "Welcome back.": return "\u6b22\u8fce\u56de\u6765\u3002";
                    case "Back": return "\u8fd4\u56de";
                    case "Core": return "\u6838\u5fc3";
                    case "Mem ": return "\u663e\u5b58 ";
                    case "Name": return "\u540d\u79f0";
                    case "Rigs": return "\u77ff\u673a";
                    case "Stop": return "\u505c\u6b62";
                    case "Account and connections": return "\u8d26\u6237\u548c\u8fde\u63a5";
                    case "Close": return "\u5173\u95ed";
                    case "Login": return "\u7528\u6237\u540d";
                    case "Power": return "\u529f\u8017";
                    case "Start": return "\u5f00\u59cb";
                    case "The update could not be verified. Check for updates again.": return "\u66f4\u65b0\u65e0\u6cd5\u6821\u9a8c\u3002 \u8bf7\u68c0\u67e5\u662f\u5426\u518d\u6b21\u66f4\u65b0 \u3002";
                    case "Offline": return "\u79bb\u7ebf";
                    case "Check whether a new version is available.": return "\u68c0\u67e5\u662f\u5426\u6709\u65b0\u7248\u672c\u53ef\u7528 \u3002";
                    case "Waiting for profiles from Mining profiles.": return "\u6b63\u5728\u7b49\u5f85\u91c7\u77ff\u7b80\u4ecb\u7684\u7b80\u4ecb\u3002";
                    case "Request expired": return "\u8bf7\u6c42\u5df2\u8fc7\u671f";
                    case "Rig notifications": return "\u4e25\u683c\u901a\u77e5";
                    case "Hardware": return "\u786c\u4ef6";
                    case "Management": return "\u7ba1\u7406";
                    case "Farms and updates": return "\u519c\u573a\u548c\u66f4\u65b0\u60c5\u51b5";
                    case "Hashrate": return "\u7b97\u529b";
                    case "Open Tailscale": return "\u6253\u5f00\u5c3e\u56fe";
                    case "Install Tailscale": return "\u5b89\u88c5\u5c3e\u56fe";
                    case "Unexpected stop": return "\u610f\u5916\u7684\u505c\u4e0b\u6765";
                    case "Command accepted": return "\u547d\u4ee4\u5df2\u63a5\u53d7";
                    case "GPU profiles": return "GPU \u7b80\u4ecb";
                    case "TELMEVIO updates when the phone is idle. If Android requires confirmation, TELMEVIO sends a notification.": return "TELMEVIO \u624b\u673a\u95f2\u7f6e\u65f6\u66f4\u65b0,\u5982\u679cAndroid\u9700\u8981\u786e\u8ba4,TELMEVIO\u4f1a\u53d1\u51fa\u901a\u77e5.";
                    case "To reconnect your local account, you\u2019ll need to be on the farm\u2019s local network.": return "\u91cd\u65b0\u8fde\u901a\u672c\u5730\u6237\u53e3,\u60a8\u9700\u8981\u52a0\u5165\u519c\u573a\u7684\u672c\u5730\u7f51\u7edc\u3002";
                    case "Sign in or out in the Tailscale app. Use the same Tailscale network on your phone and panel.": return " \u5728 Tailscale \u5e94\u7528\u7a0b\u5e8f\u4e2d\u7b7e\u540d\u6216\u9000\u51fa\u3002 \u5728\u60a8\u7684\u7535\u8bdd\u548c\u9762\u677f\u4e0a\u4f7f\u7528\u540c\u6837\u7684 Tailscale \u7f51\u7edc \u3002";
                    case "Sign out": return "\u9000\u51fa\u767b\u5f55";
                    case "Remove this rig from this device?": return "\u4ece\u8fd9\u4e2a\u8bbe\u5907\u4e0a\u53d6\u51fa\u8fd9\u4e2a\u77ff\u673a\u5417?";
                    case "Connect to the primary Telmevio LAN panel to rename this rig.": return "\u8fde\u63a5\u5230\u4e3b\u673aTelmevioLAN\u9762\u677f,\u4ee5\u91cd\u547d\u540d\u8fd9\u53f0\u94bb\u673a.";
                    case "GPU results": return "GPU \u6d4b\u8bd5\u7ed3\u679c";
                    case "Gross/day": return "\u6bdb\u6536\u5165/\u5929";
                    case "Rig problems": return "\u786c\u6027\u95ee\u9898";
                    case "Ready to install": return "\u51c6\u5907\u5b89\u88c5";
                    case "Temperature unavailable": return "\u65e0\u6e29\u5ea6";
                    case "Continue with Google": return "\u7ee7\u7eed\u8c37\u6b4c";
                    case "Temperature limit reached": return "\u8fbe\u5230\u6e29\u5ea6\u9650\u5236";
                    case "Install update": return "\u5b89\u88c5\u66f4\u65b0";
                    case "Rename rig": return "\u91cd\u547d\u540d\u77ff\u673a";
                    case "Command unconfirmed. Check the rig status.": return "\u53f8\u4ee4\u90e8\u672a\u786e\u8ba4,\u68c0\u67e5\u77ff\u673a\u72b6\u6001";
                    case "Wait for the current search.": return "\u7b49\u5f85\u5f53\u524d\u641c\u7d22.";
                    case "Rig unavailable": return "\u91cd\u4e0d\u53ef\u7528";
                    case "Descending": return "\u964d\u5e8f";
                    case "Reboot rig": return "\u91cd\u542f\u77ff\u673a";
                    case "Complete this profile in Mining profiles.": return "\u5728\u91c7\u77ff\u7b80\u4ecb\u4e2d\u5b8c\u6210\u8fd9\u4e00\u7b80\u4ecb\u3002";
                    case "Save your login and password. Use them in TELMEVIO on your computer to set up your rigs.": return "\u4fdd\u5b58\u60a8\u7684\u767b\u5f55\u548c\u5bc6\u7801\u3002 \u4f7f\u7528\u5176\u4e2d TELMEVIO  \u5728\u4f60\u7684\u7535\u8111\u4e0a \u8bbe\u7f6e\u4f60\u7684\u77ff\u673a\u3002";
                    case "Unavailable": return "\u65e0\u6cd5\u83b7\u53d6";
                    case "Signed out": return "\u5df2\u7b7e\u51fa";
                    case "Allow TELMEVIO to install apps in Android settings and try again.": return "\u5141\u8bb8TELMEVIO\u5728Android\u8bbe\u7f6e\u4e2d\u5b89\u88c5\u5e94\u7528\u8f6f\u4ef6\u5e76\u518d\u6b21\u5c1d\u8bd5.";
                    case "Rig address": return "\u77ff\u673a\u5730\u5740";
                    case "Request failed": return "\u8bf7\u6c42\u5931\u8d25";
                    case "Back to sign in": return "\u56de\u53bb\u7b7e\u5230";
                    case "Connecting": return "\u8fde\u63a5\u4e2d";
                    case "Sort rigs by": return "\u77ff\u673a\u6392\u5e8f\u4f9d\u636e";
                    case "Thermal protection": return "\u70ed\u4fdd\u62a4";
                    case "Password": return "\u5bc6\u7801";
                    case "Over license limit": return "\u8d85\u8fc7\u8bb8\u53ef\u9650\u5236";
                    case "Balance": return "\u4f59\u989d";
                    case "Forgot password?": return "\u5fd8\u8bb0\u5bc6\u7801\u4e86\u5417?";
                    case "The miner is incompatible with this algorithm or GPU.": return "\u77ff\u5de5\u4e0e\u8fd9\u4e2a\u7b97\u6cd5\u4e0d\u76f8\u5bb9 GPU";
                    case "Open the primary Telmevio LAN panel and connect your phone to the same network to update firmware.": return "\u6253\u5f00\u4e3b\u673aTelmevio LAN\u9762\u677f,\u5c06\u60a8\u7684\u624b\u673a\u8fde\u63a5\u5230\u540c\u4e00\u4e2a\u7f51\u7edc\u6765\u66f4\u65b0\u56fa\u4ef6.";
                    case " accepted, ": return " \u5df2\u63a5\u53d7, ";
                    case "Finding the primary panel on your network\u2026": return " \u5728\u60a8\u7684\u7f51\u7edc\u4e0a\u627e\u5230\u4e3b\u9762\u677f...";
                    case "Connected": return "\u5df2\u8fde\u63a5";
                    case "Checking for updates\u2026": return "\u6b63\u5728\u68c0\u67e5\u66f4\u65b0...";
                    case "Refresh in progress. Choose the coin again.": return "\u6b63\u5728\u5237\u65b0,\u518d\u9009\u62e9\u786c\u5e01 \u3002";
                    case "Downtime": return "\u79bb\u7ebf\u65f6\u957f";
                    case "Settings": return "\u8bbe\u7f6e";
                    case "Net / day": return "\u51c0\u989d/\u65e5";
                    case "Use a saved rig": return "\u4f7f\u7528\u5df2\u4fdd\u5b58\u7684\u77ff\u673a";
                    case "Panel HTTPS address in Tailscale": return " \u5728 Tailscale \u4e2d\u7684\u9762\u677f HTTPS \u5730\u5740";
                    case "Rig status changed": return "\u786c\u6027\u5730\u4f4d\u6539\u53d8";
                    case "Opening your local account\u2026": return "\u6253\u5f00\u60a8\u7684\u672c\u5730\u8d26\u6237...";
                    case "Confirm password": return "\u786e\u8ba4\u5bc6\u7801";
                    case "TELMEVIO notifications enabled": return "\u542f\u7528\u4e86 TELMEVIO \u901a\u77e5";
                    case "Connect panel over Tailscale?": return "\u5c06\u9762\u677f\u8fde\u63a5\u5230 Tailscale \u4e0a?";
                    case "Tap to open installation": return "\u542f\u52a8\u5230\u6253\u5f00\u5b89\u88c5";
                    case "Searching for rigs on the local network\u2026": return "\u6b63\u5728\u672c\u5730\u7f51\u7edc\u4e0a\u641c\u7d22\u77ff\u673a...";
                    case "This signs you out of LAN and Cloud on this phone. ": return " \u8fd9\u8868\u793a\u4f60\u4ece\u8fd9\u624b\u673a\u4e0a\u7684LAN\u548cCloud\u4e2d\u8d70\u51fa\u6765. ";
                    case "Re-enter the owner key.": return "\u590d\u5165\u51fa\u5bb6\u94a5\u5319.";
                    case " rejected": return " \u88ab\u62d2\u7edd";
                    case "TELMEVIO notifications disabled": return "TELMEVIO \u901a\u77e5\u5df2\u7981\u7528";
                    case " GPU \u00b7 detected ": return "\u68c0\u6d4b\u5230GPU-";
                    case "Could not enable automatic updates.": return "\u65e0\u6cd5\u542f\u7528\u81ea\u52a8\u66f4\u65b0 \u3002";
                    case "Temperature limits": return "\u6e29\u5ea6\u9650\u5236";
                    case "Action unavailable": return "\u65e0\u53ef\u7528\u52a8\u4f5c";
                    case "Check for updates": return "\u68c0\u67e5\u66f4\u65b0";
                    case "Update available": return "\u66f4\u65b0\u53ef\u7528";
                    case "Stop all": return "\u5168\u90e8\u505c\u6b62";
                    case "Continue with Telegram": return "\u7ee7\u7eedTelegram";
                    case "Select setting": return "\u9009\u62e9\u8bbe\u7f6e";
                    case "Rigs needing an update or owner key setup: ": return "\u9700\u8981\u66f4\u65b0\u6216\u6240\u6709\u8005\u5bc6\u94a5\u8bbe\u7f6e\u7684 Rigs :";
                    case "Not confirmed: ": return "\u672a\u7ecf\u786e\u8ba4 :";
                    case "Could not switch panels. Check unresolved commands.": return "\u65e0\u6cd5\u5207\u6362\u9762\u677f\u3002 \u8bf7\u68c0\u67e5\u672a\u89e3\u7684\u547d\u4ee4 \u3002";
                    case "Start mining?": return "\u5f00\u59cb\u5f00\u91c7?";
                    case "Installed version": return "\u5df2\u5b89\u88c5\u7684\u7248\u672c";
                    case "Sign in to access your rigs through Cloud.": return "\u7b7e\u5230Cloud\u53f7\u8fdb\u5165\u4f60\u7684\u94bb\u673a";
                    case "Cloud region \u00b7 ": return "Cloud\u5730\u533a ";
                    case "Profitability": return "\u5229\u6da6";
                    case "Load the license before changing it.": return "\u6362\u53d1\u524d\u5148\u88c5\u5165\u6267\u7167.";
                    case "Temperature": return "\u6e29\u5ea6";
                    case "Ascending": return "\u5347\u5e8f";
                    case "Refresh rig status": return "\u5237\u65b0\u77ff\u673a\u72b6\u6001";
                    case "App updates": return "App \u66f4\u65b0";
                    case "Cloud region": return "Cloud \u533a\u57df";
                    // This is the Chinese fallback, and any key not listed returns the English
                    // text unchanged.
                    default:
                        return english;
                }
            // Every language not named above, English included, lands here, and the english
            // argument is returned unchanged. Example: a default locale of fr_FR gives
            // translate("Sign in", r) = "Sign in". A null english is returned as null here,
            // without throwing.
            default:
                return english;
        }
    }
}
