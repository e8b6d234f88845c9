package com.sellanix.conexionmovilsube;

import util.CommandUtils;

public class JsCallbacks {

    /**
     * Funciones y constantes de la aplicación
     */
    public static final String FUNC_NAME_CHANGE_PHRASE               = "javascript:sincronizarMiniPROX()";

    public static final String FUNC_NAME_ENABLE_OPERATIONS           = "javascript:finalizarSincronizacion()";
    public static final String FUNC_NAME_DISABLE_OPERATIONS          = "javascript:conectarMiniProx()";
    /**
     * The version text is fixed inside the constant, so the page shows whatever is written here.
     */
    public static final String FUNC_NAME_VERSION                     = "javascript:mostrarVersion(\"V1.7.5\")";
    public static final String FUNC_NAME_SHOW_DEVICE_NOT_SUPPORTED   = "javascript:showDispositivoNotSupported();";
    public static final String FUNC_NAME_SHOW_DEVICE_ROOTED          = "javascript:showDispositivoRooted();";
    /**
     * The three main-menu constants call the same function and differ only in the argument 0, 1 or
     * 2.
     */
    public static final String FUNC_SHOW_MAIN_MENU_ACTIVO            = "javascript:mostrarMenuPrincipal(0)";
    public static final String FUNC_SHOW_MAIN_MENU_SINCRONIZANDO     = "javascript:mostrarMenuPrincipal(1)";
    public static final String FUNC_SHOW_MAIN_MENU_INACTIVO          = "javascript:mostrarMenuPrincipal(2)";
    public static final String FUNC_SHOW_AYUDA                       = "javascript:mostrarAyuda()";
    public static final String FUNC_MOSTRAR_MOVIMIENTO               = "javascript:mostrarMovimientos()";
    public static final String FUNC_AGUARDE                          = "javascript:procesarCarga()";
    public static final String FUNC_SHOW_UPDATE                      = "javascript:mostrarActualizacion()";
    public static final String FUNC_SHOW_CARD                        = "javascript:mostrarAproximeTarjeta();";
    public static final String FUNC_DESCONECTE_MINIPROX              = "javascript:showDispositivoNotSinc()";
    public static final String Index_Main_Menu                       = "file:///android_asset/sube_smart/index_mainmenu.html";
    public static final String FUNC_SHOW_CONFIG_SAVED                = "javascript:showConfigSaved()";
    public static final String FUNC_NAME_SHOW_NEW_APP_VERSION        = "javascript:showNewVersion();";
    public static final String FUNC_NAME_HIDE_NEW_APP_VERSION        = "javascript:hideNewVersion();";

    /**
     * Callbacks functions
     */
    public static final String CALL_BACK_FUNC_ID_CONFIG_SAVE             = "save";
    public static final String CALL_BACK_FUNC_ID_CONFIG_RESTORE          = "rest";
    public static final String CALL_BACK_FUNC_MOVIMIENTOS                = "mv";
    public static final String CALL_BACK_FUNC_MOVIMIENTOS_DETALLE        = "mvd";
    public static final String CALL_BACK_FUNC_ID_AYUDA                   = "ayuda";
    public static final String CALL_BACK_FUNC_ID_GO_CONFIGURATION        = "dc";
    public static final String CALL_BACK_FUNC_ID_ACERCA_DE               = "ad";
    public static final String CALL_BACK_FUNC_ID_CONSULTA_SALDO          = "cs";
    public static final String CALL_BACK_FUNC_ID_APLICAR_CARGA           = "ac";
    public static final String CALL_BACK_FUNC_ID_UPDATE_VERSION          = "uV";
    public static final String CALL_BACK_FUNC_ID_REFUSE_VERSION          = "rV";

    /**
     * Returns a complete JavaScript string literal, surrounding quotes included, so callers
     * concatenate it directly between commas. A null argument becomes the four-letter text null,
     * because String.valueOf on a null reference returns that text.
     */
    private static String jsQuote(String value) {
        String text = String.valueOf(value);
        // The capacity covers only the two quotes plus unescaped text; each escaped character
        // takes six characters, and the builder grows as needed.
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // This whitelist is the only set of characters copied as they are, so every quote,
            // backslash, slash or angle bracket is escaped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == ',' || c == ':' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('"');
        return sb.toString();
    }

    public static String FUNC_SHOW_CONFIGURACION (String port) {
        return "javascript:mostrarConfiguracion(" + jsQuote(port) + ")";
    }

    public static final String FUNC_SET_MESSAGE(String message) {
        return "javascript:mostrarNotificaciones(" + jsQuote(message) + ")";
    }

    /**
     * Produces listarMovimientos with four quoted arguments in the order user, description, date,
     * amount. For example, ("ana","Carga","01/02","100") gives
     * javascript:listarMovimientos("ana","Carga","01/02","100"), since those characters all pass
     * unescaped.
     */
    public static String FUNC_ADD_TO_HISTORIAL (String Usuario, String MovDescripcion, String MovFecha, String MovImporte) {
        String func = "";
        func += jsQuote(Usuario)        + ",";
        func += jsQuote(MovDescripcion) + ",";
        func += jsQuote(MovFecha)       + ",";
        func += jsQuote(MovImporte);
        func = "javascript:listarMovimientos(" + func + ")";
        return func;
    }

    /**
     * Same pattern as FUNC_ADD_TO_HISTORIAL, with card number and card name placed between the
     * description and the date, for six arguments.
     */
    public static String FUNC_HISTORIAL_DETAIL (String Usuario, String MovDescripcion, String TarjNumero, String TarjNombre, String MovFecha, String MovImporte) {
        String func = "";
        func += jsQuote(Usuario)        + ",";
        func += jsQuote(MovDescripcion) + ",";
        func += jsQuote(TarjNumero)     + ",";
        func += jsQuote(TarjNombre)     + ",";
        func += jsQuote(MovFecha)       + ",";
        func += jsQuote(MovImporte);
        func = "javascript:mostrarDetalleMovimiento(" + func + ")";
        return func;
    }

    public static String FUNC_SET_PROGRES (String progress ) {
        // The argument is placed without quoting, so the page receives it as a number only if it
        // is numeric text: "42" gives javascript:updateProgress(42).
        String func = "javascript:updateProgress(" + progress + ")";
        return func;
    }

    public static String FUNC_RESULTADO_RECARGA (String lbl_ImporteSaldoAnterior,
                                                 String SaldoAnterior,
                                                 String lbl_ImporteCargado,
                                                 String ImporteCargado,
                                                 String lbl_SaldoPosterior,
                                                 String SaldoPosterior,
                                                 String lbl_ImportePendiente,
                                                 String ImportePendiente) {

        // If any one of the four labels is empty, all four are replaced with the Spanish defaults,
        // even the ones that were given. A null label throws NullPointerException here.
        if (lbl_ImporteSaldoAnterior.isEmpty() || lbl_ImporteCargado.isEmpty() || lbl_SaldoPosterior.isEmpty() || lbl_ImportePendiente.isEmpty()) {
            lbl_ImporteSaldoAnterior = "Saldo anterior:";
            lbl_ImporteCargado       = "Importe cargado:";
            lbl_SaldoPosterior       = "Saldo:";
            lbl_ImportePendiente     = "Importe pendiente:";
        }

        String func = "";
        func += jsQuote(lbl_ImporteSaldoAnterior) + ",";
        func += jsQuote(SaldoAnterior)            + ",";
        func += jsQuote(lbl_ImporteCargado)       + ",";
        func += jsQuote(ImporteCargado)           + ",";
        func += jsQuote(lbl_SaldoPosterior)       + ",";
        func += jsQuote(SaldoPosterior)           + ",";
        func += jsQuote(lbl_ImportePendiente)     + ",";
        func += jsQuote(ImportePendiente)         + ",";
        // The two empty strings pad the call to ten arguments, matching the overload below, whose
        // last two are Message and idTransaccion.
        func += "\"\",";
        func += "\"\"";
        func = "javascript:mostrarResultado(" + func + ")";
        return func;
    }

    /**
     * Takes the loaded amount as an int instead of a string and applies no default labels, unlike
     * the eight-argument overload.
     */
    public static String FUNC_RESULTADO_RECARGA (String lbl_ImporteSaldoAnterior,
                                                 String SaldoAnterior,
                                                 String lbl_ImporteCargado,
                                                 int lbl_ImporteCargadoIngeniko,
                                                 String lbl_SaldoPosterior,
                                                 String SaldoPosterior,
                                                 String lbl_ImportePendiente,
                                                 String ImportePendiente,
                                                 String Message,
                                                 String idTransaccion) {

        String func = "";
        func += jsQuote(lbl_ImporteSaldoAnterior)     + ",";
        func += jsQuote(SaldoAnterior)                + ",";
        func += jsQuote(lbl_ImporteCargado)           + ",";
        // The int is written in decimal between plain quotes without jsQuote. Its text holds only
        // digits and a possible minus sign, for example -5 gives "-5".
        func += "\"" + lbl_ImporteCargadoIngeniko   + "\",";
        func += jsQuote(lbl_SaldoPosterior)           + ",";
        func += jsQuote(SaldoPosterior)               + ",";
        func += jsQuote(lbl_ImportePendiente)         + ",";
        func += jsQuote(ImportePendiente)             + ",";
        func += jsQuote(Message)                      + ",";
        func += jsQuote(idTransaccion);
        func = "javascript:mostrarResultado(" + func + ")";
        return func;
    }

    public static String FUNC_RESULTADO_SALDO (String ImporteSaldoAnterior,
                                               String lbl_SaldoPosterior,
                                               String SaldoPosterior) {


        // Only the first label gets a default. A null argument throws NullPointerException.
        if (ImporteSaldoAnterior.isEmpty()) {
            ImporteSaldoAnterior = "Tu saldo es:";
        }

        String func = "";
        func += jsQuote(ImporteSaldoAnterior) + ",";
        func += jsQuote(lbl_SaldoPosterior)   + ",";
        func += jsQuote(SaldoPosterior);
        func = "javascript:mostrarSaldo(" + func + ")";
        return func;
    }

    public static String FUNC_SHOW_ERROR (String error, String idTransaccion) {
        String func = "";
        func += jsQuote(error)          + ",";
        func += jsQuote(idTransaccion);
        func = "javascript:mostrarError(" + func + ")";
        return func;
    }


    public static String FUNC_SHOW_UPDATE_FIRMWARE_RESULT(int updateFirmwareResult){
        // Built by CommandUtils.wrapInt from the prefix, the int and the closing parenthesis, not
        // through jsQuote.
        return CommandUtils.wrapInt("javascript:mostrarMsjActualizacion(", updateFirmwareResult, ")");
    }

    public static String FUNC_SHOW_CONFIG_ERROR (String request_text) {
        // The request text is quoted, so a server reply containing quotes or newlines still forms
        // one string argument.
        String func = jsQuote(request_text);
        return "javascript:showConfigError(" + func + ")";
    }

    public static String FUNC_SHOW_RESTORE_CONFIG (String request_text) {
        String  func = jsQuote(request_text);
        return "javascript:showConfigRestored(" + func + ")";
    }
}
