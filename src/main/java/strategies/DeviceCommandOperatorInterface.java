package strategies;

/**
 * <PRE>
 * 指令操作器介面
 *
 */
public interface DeviceCommandOperatorInterface {

    /**
     * 拿取一筆指令
     *
     * @return
     */
    public String receive(String[] params);

    /**
     * 執行一筆指令
     **/
    public void handle();

    /**
     * 執行一筆指令
     *
     * @param command command
     * @param params  params
     */
    public void handle(int command, String[] params);
}
