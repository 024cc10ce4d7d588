package ws.cysano.im.dll;

public class SettingTableOperation {
    public static V_SettingTableOperation StringHelper;
    public static class V_SettingTableOperation {}
}
