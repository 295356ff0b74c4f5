/*
 * Builds the "add device" and "edit" buttons and the modal device form behind them, keeping the
 * shared map `DeviceFactory.configs` and the on-screen device rows in step. Each button's listener
 * lays out a fixed-position form and, when editing, fills it from the config stored under the
 * button's code. On OK it checks the code for collisions, rebuilds the config through
 * `DeviceConfigFactory`, stores it under its code and calls `client.saveData`. Rows are tied to
 * codes through `deviceEditCompIndexs`, whose index points into `deviceEditLabels` and
 * `deviceEditButtons`. Rename and delete use that index to find and change the row's label and
 * button.
 */
package com.pelvivo;

import com.pelvivo.device.DeviceConfigFactory;
import com.pelvivo.device.DeviceFactory;
import com.pelvivo.utilities.Constraint;

import communication.CommPortIdentification;

import device.DeviceConfig;
import device.DeviceType;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Label;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Forms are shown through `JOptionPane` with a null parent, not inside this frame.
 */
public class DeviceDialog extends JFrame {
    public JButton btnAdd;
    /**
     * Shared style applied through `cover` to every action button this class creates.
     */
    public static JButtonStyle btnStyle = new JButtonStyle();
    private PrintClient client;
    /**
     * Maps a device code to its row position in `deviceEditLabels` and `deviceEditButtons`;
     * renaming a code moves the entry to the new key while keeping the same position.
     */
    public static HashMap<String, Integer> deviceEditCompIndexs = new HashMap<>();
    public static ArrayList<Label> deviceEditLabels = new ArrayList<>();
    public static ArrayList<JButton> deviceEditButtons = new ArrayList<>();

    public DeviceDialog(PrintClient client) {
        this.client = client;
        // A null code makes this button's listener always take the add path.
        btnAdd = createDeviceActionButton("新增裝置", null);
    }

    /**
     * The code is looked up in `DeviceFactory.configs` on each click, not when the button is made,
     * so a button whose code has since been removed opens an empty add form.
     */
    public JButton createDeviceActionButton(String btnName, String iCode) {
        JButton jButton = new JButton(btnName);
        jButton.setPreferredSize(new Dimension(140, 28));
        btnStyle.cover(jButton);
        jButton.addActionListener(e -> {
            try {
                boolean isAdd = false;
                boolean isEdit = false;
                boolean useComm = false;
                DeviceConfig iConfig = null;
                if (iCode != null && DeviceFactory.configs.containsKey(iCode)) {
                    iConfig = DeviceFactory.configs.get(iCode);
                    isEdit = true;
                    // `useComm` gates prefilling the serial fields; a config without `comm` leaves
                    // each of those choices at its first item.
                    if (iConfig.comm != null) {
                        useComm = true;
                    }
                }
                isAdd = !isEdit;

                // 設定 dialog 版面

                int dialogWidth = 282;
                int dialogHeight = 520;
                // Reports 282x500 to the option pane, 20 pixels shorter than the inner panel's
                // bounds.
                JPanel dialog = new JPanel() {
                    @Override
                    public Dimension getPreferredSize() {
                        return new Dimension(dialogWidth, dialogHeight - 20);
                    }
                };
                dialog.setLayout(new GridLayout(1, 1));

                JPanel panel = new JPanel(false);
                panel.setBounds(0, 0, dialogWidth, dialogHeight);
                EtchedBorder border = new EtchedBorder(EtchedBorder.LOWERED, Color.WHITE, Color.darkGray);
                panel.setBorder(border);
                // With a null layout every child needs explicit bounds, which the `add*` helpers
                // set.
                panel.setLayout(null);
                dialog.add(panel);

                // Rows step down 40 pixels and inputs sit 3 pixels above their label, e.g. the
                // second label is at y=58 and its text field at y=55.
                int y1 = 18;
                int y2 = y1 - 3;
                int x1 = 18;
                int x2 = 130;

                // 裝置名稱
                addLabel(panel, "裝置名稱", x1, y1, 100, 25);
                JTextField deviceName = addText(panel, "name", x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;

                if (isEdit) {
                    deviceName.setText(iConfig.name);
                }

                // 裝置代號
                addLabel(panel, "裝置代號", x1, y1, 100, 25);
                JTextField deviceCode = addText(panel, "code", x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;

                if (isEdit) {
                    deviceCode.setText(iConfig.code);
                }

                // 裝置類型，目前只有 SCALE
                String[] types = { DeviceType.SCALE.toString() };
                addLabel(panel, "裝置類型", x1, y1, 100, 25);
                Choice deviceType = addChoice(panel, types, x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;
                
                if (isEdit) {
                    // 需要使用 choice 對實際要設定的值來做處理
                    deviceType.select(iConfig.type.toString());
                }

                // 是否為開發人員模式
                addLabel(panel, "開發模式", x1, y1, 100, 25);
                Choice isDevelopmentMode = addChoice(panel, DeviceConfigFactory.developmentModes, x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;
                
                if (isEdit) {
                    // The stored flag is mapped back to the display string listed in
                    // `developmentModes`.
                    isDevelopmentMode.select(DeviceConfigFactory.getIsDevelopmentModeChoice(iConfig.isDevelopmentMode));
                }

                // 解析模式
                addLabel(panel, "解析模式", x1, y1, 100, 25);
                Choice parser = addChoice(panel, DeviceConfigFactory.parsers, x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;
                
                if (isEdit) {
                    parser.select(DeviceConfigFactory.getParserChoice(iConfig.parser));
                }

                // 連接方式
                addLabel(panel, "連線方式", x1, y1, 100, 25);
                Choice deviceConnectionType = addChoice(panel, DeviceConfigFactory.connections, x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;
                
                if (isEdit) {
                    deviceConnectionType.select(iConfig.connectionType.toString());
                }

                // 取得 comm port 列表
                addLabel(panel, "Comm Port", x1, y1, 100, 25);
                // The port list is read once when the form is built, so ports attached later
                // appear only on the next click.
                Choice portName = addChoice(panel, CommPortIdentification.list, x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;

                if (isEdit && useComm) {
                    portName.select(iConfig.comm.portName);
                }

                // 鮑率
                addLabel(panel, "Baud Rate", x1, y1, 100, 25);
                Choice baudRate = addChoice(panel, DeviceConfigFactory.baudRates, x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;
                
                if (isEdit && useComm) {
                    baudRate.select(Integer.toString(iConfig.comm.baudRate));
                }

                // 取得資料位元
                addLabel(panel, "資料位元數", x1, y1, 100, 25);
                Choice dataBit = addChoice(panel, DeviceConfigFactory.dataBits, x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;
                
                if (isEdit && useComm) {
                    dataBit.select(Integer.toString(iConfig.comm.dataBit));
                }

                // 取得停止位元
                addLabel(panel, "停止位元數", x1, y1, 100, 25);
                Choice stopBit = addChoice(panel, DeviceConfigFactory.stopBits, x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;
                
                if (isEdit && useComm) {
                    stopBit.select(Integer.toString(iConfig.comm.stopBit));
                }

                // 取得位元檢查
                addLabel(panel, "位元檢查", x1, y1, 100, 25);
                Choice parity = addChoice(panel, DeviceConfigFactory.parities, x2, y2, 130, 25);
                y1 += 40;
                y2 = y1 - 3;
                
                if (isEdit && useComm) {
                    // Parity is stored as an int that indexes the `parities` array.
                    parity.select(DeviceConfigFactory.parities[iConfig.comm.parity]);
                }

                // 設定刪除按鈕位置
                if (isEdit) {
                    // Centres a 150-pixel button in the 282-pixel panel: (282-150)/2 = 66.
                    addDeleteButton(panel, iConfig, (dialogWidth - 150) / 2, y2, 150, 40);
                    y1 += 40;
                    y2 = y1 - 3;
                }

                // Blocks until the user closes the form; nothing below changes state unless OK was
                // pressed.
                int result = JOptionPane.showConfirmDialog(null, dialog,
                        isEdit ? "儲存裝置" : "新增裝置", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                if (result == JOptionPane.OK_OPTION) {
                    String code = deviceCode.getText().trim();
                    String name = deviceName.getText().trim();
                    // 代號已是其他裝置的，不覆蓋該裝置
                    if (DeviceFactory.configs.containsKey(code) && (isAdd || !iConfig.code.equals(code))) {
                        JOptionPane.showMessageDialog(null, "裝置代號重覆設定");
                        return;
                    }
                    // Each factory step takes the config and returns it, so the calls must run in
                    // this order.
                    DeviceConfig config = DeviceConfigFactory.create(code, name, deviceType.getSelectedItem());
                    config = DeviceConfigFactory.setMode(config, deviceConnectionType.getSelectedItem(), parser.getSelectedItem(), isDevelopmentMode.getSelectedItem());
                    config = DeviceConfigFactory.setCommParameter(config, portName.getSelectedItem(), baudRate.getSelectedItem(), 
                        dataBit.getSelectedItem(), stopBit.getSelectedItem(), parity.getSelectedItem());
                    // 以 code 為 key 建立設定檔
                    DeviceFactory.configs.put(code, config);
                    if (isEdit) {
                        // The row index is read under the old code, before the rename below
                        // re-keys it.
                        int compIndex = deviceEditCompIndexs.get(iConfig.code);

                        // The row label is updated only when the name actually changed.
                        if (!iConfig.name.equals(name)) {
                            deviceEditLabels.get(compIndex).setText(name);
                        }

                        if (!iConfig.code.equals(code)) {
                            // 刪除原本設定
                            DeviceFactory.configs.remove(iConfig.code);
                            // 索引改用新的 code
                            deviceEditCompIndexs.remove(iConfig.code);
                            deviceEditCompIndexs.put(code, compIndex);
                            // 更換為新的編輯按鈕
                            replaceComponent(compIndex, code, (JButton)e.getSource());
                        }
                    }
                    if (isAdd) {
                        // New rows are only added to the main window for new devices; edits reuse
                        // the existing row.
                        addContentPaneComponent(config);
                    }
                    // 儲存設定
                    client.saveData();
                }
            } catch (Exception npe) {
                // Any failure, such as a code missing from `deviceEditCompIndexs` when unboxing,
                // is printed and the click ends there.
                npe.printStackTrace();
            }
        });
        return jButton;
    }

    public void addLabel(JPanel panel, String label, int x, int y, int width, int height) {
        JLabel jLabel = new JLabel(label);
        jLabel.setBounds(x, y, width, height);
        panel.add(jLabel);
    }

    /**
     * Items are added in list order, so the first one is selected until `select` is called.
     */
    public Choice addChoice(JPanel panel, String[] list, int x, int y, int width, int height) {
        Choice jChoice = new Choice();
        for (String s : list) {
            jChoice.add(s);
        }
        jChoice.setBounds(x, y, width, height);
        panel.add(jChoice);
        return jChoice;
    }

    /**
     * Same as the array overload, for `Vector` lists such as the detected port names.
     */
    public Choice addChoice(JPanel panel, Vector<String> list, int x, int y, int width, int height) {
        Choice jChoice = new Choice();
        for (String s : list) {
            jChoice.add(s);
        }
        jChoice.setBounds(x, y, width, height);
        panel.add(jChoice);
        return jChoice;
    }

    public JTextField addText(JPanel panel, String name, int x, int y, int width, int height) {
        // The width is passed as the column count, but under the null layout the bounds below set
        // the real size.
        JTextField textField = new JTextField(width);
        textField.setName(name);
        textField.setBounds(x, y, width, height);
        panel.add(textField);
        return textField;
    }

    /**
     * Adds a button that, after a second confirmation, removes the device's row from the window,
     * its index entry and its config, then saves.
     */
    public JButton addDeleteButton(JPanel panel, DeviceConfig config, int x, int y, int width, int height) {
        JButton deleteButton = new JButton("刪除");
        deleteButton.setBounds(x, y, width, height);
        deleteButton.addActionListener(e -> {
            try {
                // 確認訊息視窗
                int dialogWidth = 282;
                int dialogHeight = 100;
                JPanel dialog = new JPanel() {
                    @Override
                    public Dimension getPreferredSize() {
                        return new Dimension(dialogWidth, dialogHeight - 20);
                    }
                };
                dialog.setLayout(new GridLayout(1, 1));

                JPanel questPanel = new JPanel(false);
                questPanel.setBounds(0, 0, dialogWidth, dialogHeight);
                questPanel.setLayout(null);
                dialog.add(questPanel);

                int questPanelX = 18;
                int questPanelY = 18;
                // Under `questPanel`'s null layout the label's bounds place it, and `CENTER`
                // alignment centres the text inside those bounds.
                JLabel jLabel = new JLabel("確定【" + config.name + "】刪除");
                jLabel.setBounds(questPanelX, questPanelY, dialogWidth - 20, 40);
                jLabel.setHorizontalAlignment(JLabel.CENTER);
                // questPanel 置中設定
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weightx = 1.0;
                gbc.anchor = GridBagConstraints.CENTER;
                questPanel.add(jLabel, gbc);

                int result = JOptionPane.showConfirmDialog(null, dialog,
                        "刪除裝置", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                if (result == JOptionPane.OK_OPTION) {
                    int compIndex = deviceEditCompIndexs.get(config.code);
                    // The guard skips removal when the stored index is outside the button list.
                    if (compIndex < deviceEditButtons.size()) {
                        // 移除視窗上的按鈕與標籤
                        removeComponent(deviceEditButtons.get(compIndex));
                        removeComponent(deviceEditLabels.get(compIndex));
                        // 移除索引
                        deviceEditCompIndexs.remove(config.code);
                        // 從設定檔刪除
                        DeviceFactory.configs.remove(config.code);
                        client.saveData();
                        // Disposes the shared root frame that owns null-parent option panes, which
                        // also closes the still-open edit form for the deleted device.
                        JOptionPane.getRootFrame().dispose();
                    }
                }
            } catch (Exception npe) {
                npe.printStackTrace();
            }
        });

        panel.add(deleteButton);
        return deleteButton;
    }

    /**
     * Detaches the component from its parent `JPanel`, then revalidates and repaints so the layout
     * closes the gap.
     */
    public void removeComponent(JButton button) {
        JPanel panel = (JPanel)button.getParent();
        panel.remove(button);
        panel.revalidate();
        panel.repaint();
    }

    /**
     * `Label` overload, for the AWT labels held in `deviceEditLabels`.
     */
    public void removeComponent(Label label) {
        JPanel panel = (JPanel)label.getParent();
        panel.remove(label);
        panel.revalidate();
        panel.repaint();
    }

    public void replaceComponent(int compIndex, String code, JButton button) {
        JPanel panel = (JPanel)button.getParent();
        // The old button's grid constraints are read before it is removed, so the new button takes
        // the same cell.
        GridBagConstraints originalGbc = Constraint.get(panel, button);
        JButton newButton = createDeviceActionButton("編輯", code);
        panel.remove(button);
        // 使用相同的位置、大小、邊框及填滿屬性加到 panel 上
        panel.add(newButton, originalGbc);
        // 更新 deviceEditButtons 中的 button 取得的時候才是新值
        deviceEditButtons.set(compIndex, newButton);
        panel.revalidate();
        panel.repaint();
    }

    private void addContentPaneComponent(DeviceConfig config) {
        // The new config is already in the map, so size-1 is its zero-based position; with 3
        // configs, (3-1)%2 = 0 gives "left".
        String paneName = (DeviceFactory.configs.size() - 1) % 2 == 0 ? "left" : "right";
        // "left" 放 device 0、2、4、... "right" 放 device 1、3、5、...
        JPanel panel = PrintClient.contentPanes.get(paneName);

        // Also false when no pane is registered under that name, in which case no row is added.
        if (panel instanceof JPanel) {
            GridBagConstraints gbc = new GridBagConstraints();
            // Places the new row at the next grid row of the chosen pane.
            gbc.gridy = Constraint.getLastGridY(panel);

            this.client.addDeviceSettingComponent(panel, gbc, config);
            panel.revalidate();
            panel.repaint();
        }
    }
}
