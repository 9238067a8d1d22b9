import java.util.regex.Pattern;

/** Login externo: el navegador vuelve con un billete. */
final class ExternoLogin {
  /** un billete es texto base64url de 16 a 256 caracteres */
  static final Pattern BILLETE = Pattern.compile("[A-Za-z0-9_-]{16,256}");
}
