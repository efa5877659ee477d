package app.torvador.gateway.relay;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "app.torvador.gateway.relay";

  public static final String BUILD_TYPE = "release";

  public static final String API_BASE_URL = "https://api.sms-gateway.example/";

  public static final String RELAY_WS_URL = "wss://api.sms-gateway.example/v1/relay";

  public static final String RUSTORE_PUSH_PROJECT_ID = "YOUR_RUSTORE_PUSH_PROJECT_ID";
}
