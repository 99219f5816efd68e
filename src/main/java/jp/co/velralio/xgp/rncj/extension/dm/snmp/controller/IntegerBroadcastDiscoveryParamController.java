/*
 * Runs an SNMP broadcast discovery that reports devices whose value under a condition OID is an
 * integer. The constructor creates one UtilizedSnmp for each network interface that has a
 * non-loopback IPv4 address. processAsync checks its arguments, stores them in fields, sends one
 * GetNext request to the broadcast address through each of those components, and returns without
 * waiting. Each reply comes back through onResponse, which filters it, skips MAC addresses already
 * seen and hands a DiscoveryEvent to a DiscoveryResponseManager created on the first hit. cancel
 * stops every component and delivers the final completion event, either through that manager or
 * straight to the listener.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.Cancellable;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.RNCUtility;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.discovery.BroadcastOption;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryEvent;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryListener;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryTypeOption;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPOption;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkErrorCode;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseEvent;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseListener;

/**
 * パラメータ種類取得用のSNMPコントローラの具象クラス．<br>
 * ブロードキャスト検索を行う．<br>
 * <br>
 * 
 */
public class IntegerBroadcastDiscoveryParamController extends
        ParamController implements MIBResponseListener, Cancellable {

    /**
     * OIDの指定情報（ifPhysAddress（’1.3.6.1.2.1.2.2.1.6’の文字列））を保持する．<br>
     * <br>
     * 
     */
    private static final String OID_ifPhysAddress = "1.3.6.1.2.1.2.2.1.6";

    /**
     * ログ出力オブジェクト．<br>
     */
    private static RNCLogger logger = RNCLoggerFactory.getLogger(
            IntegerBroadcastDiscoveryParamController.class,
            "rncj_snmp_core");

    /**
     * SNMPコンポーネント．<br>
     * <br>
     */
    private UtilizedSnmp[] utilizedSnmps;

    /**
     * SNMPオプション．<br>
     * <br>
     */
    private SNMPOption snmpOption;

    /**
     * ブロードキャストオプション．<br>
     * <br>
     */
    private BroadcastOption broadcastOption;

    /**
     * パラメータ情報．<br>
     * <br>
     */
    private ParamInfo paramInfo;

    /**
     * デバイスの所属サービス．<br>
     */
    private Object service;

    /**
     * デバイスの使用プロトコル．<br>
     */
    private int usageProtocol;

    /**
     * ハンドル．<br>
     */
    private Object handle;

    /**
     * 機器検索完了時の通知を行うリスナーの通知先．<br>
     */
    private DiscoveryListener discoveryListener;

    /**
     * 実行依頼を受けたことがあるか．<br>
     */
    private boolean alreadyCalled = false;

    /**
     * キャンセル済みか．<br>
     */
    private boolean cancelled = false;

    /**
     * SNMPv3フラグ．<br>
     */
    private boolean isV3 = false;

    /**
     * 得られたＭＡＣアドレスを格納するリスト．<br>
     * 重複した機器が返された場合に２個目以降を送出しないように，今まで送出したＭＡＣアドレスを格納する．<br>
     */
    private List gotMacAddressList = Collections
            .synchronizedList(new ArrayList());

    /**
     * レスポンス管理スレッド．<br>
     */
    private DiscoveryResponseManager responseManager = null;

    /**
     * constructorメソッド．<br>
     * 
     * @throws SnmpNetworkException
     *             SNMPコンポーネントを取得できなかった場合
     */
    public IntegerBroadcastDiscoveryParamController() throws SnmpNetworkException {

        // Collects one listen address per interface so the broadcast goes out on every attached
        // IPv4 network; replies from the same device over several interfaces are later told apart
        // by MAC address in onResponse.
        try {
            List listenAddresses = new ArrayList();
            Enumeration networkInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                // Reset for each interface, so each interface adds at most one address.
                boolean hasIPv4Address = false;
                NetworkInterface currentNetworkInterface = (NetworkInterface) networkInterfaces
                        .nextElement();
                Enumeration addresses = currentNetworkInterface
                        .getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress currentAddress = (InetAddress) addresses
                            .nextElement();
                    // Loopback addresses and addresses that are not IPv4, such as IPv6 ones, are
                    // never listened on.
                    if (!currentAddress.isLoopbackAddress()) {
                        if (currentAddress instanceof Inet4Address) {
                            // A second IPv4 address ends the scan of this interface, so only the
                            // first IPv4 address found is used; an interface listing addresses A
                            // then B gets a component for A only.
                            if (hasIPv4Address) {
                                break;
                            } else {
                                hasIPv4Address = true;
                                listenAddresses.add(currentAddress);
                            }
                        }
                    }
                }
            }
            // With no qualifying interface the array is empty, and doProcess then throws
            // CANNOT_SEND because no component sent anything.
            this.utilizedSnmps = new UtilizedSnmp[listenAddresses.size()];
            for (int i = 0; i < this.utilizedSnmps.length; i++) {
                // Each component is bound to one local address; all of them later get this object
                // as their response listener.
                this.utilizedSnmps[i] = UtilizedSnmpFactory
                        .getUtilizedSnmp((InetAddress) listenAddresses.get(i));
            }
        } catch (SocketException se) {
            // If the interfaces cannot be listed, falls back to a single component created without
            // a local address.
            this.utilizedSnmps = new UtilizedSnmp[1];
            this.utilizedSnmps[0] = UtilizedSnmpFactory.getUtilizedSnmp();
        }
    }

    /**
     * 本クラスでは使用しない．<br>
     * 
     * @param option
     *            SNMPオプション
     * @param targetDeviceInfo
     *            対象機器情報
     * @param paramInfo
     *            パラメータ情報
     * @param optionalInfo
     *            オプショナルな情報
     * @return 返らない(常にUnsupportedOperationExceptionを送出する)
     */
    public ParamControllerResult processDefault(SnmpProtocolOption option,
            TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo,
            Object optionalInfo) {

        // Only asynchronous discovery through processAsync is supported here; this synchronous
        // entry point always fails.
        String message = "This operation is not supported in "
                + "BroadcastDiscoveryParamController.";
        throw new UnsupportedOperationException(message);
    }

    /**
     * 本クラスでは，非同期で処理を実行するので，実際の完了通知はリスナーのコールバックメソッドで行う．<br>
     * 
     * @param snmpOption
     *            オプション情報
     * @param discoveryTypeOption
     *            機器検索のタイプを表す<br>
     *            オプション情報．
     *            ブロードキャスト検索ではBroadcastOptionのインスタンスを渡す
     * @param paramInfo
     *            パラメータ情報
     * @param service
     *            デバイスの所属サービス．
     * @param usageProtocol
     *            デバイスの使用プロトコル．
     * @param handle
     *            ハンドル．
     * @param discoveryListener
     *            機器検索完了時の通知を行うリスナーの通知先
     * @return 送出できた場合はnull，それ以外はエラー内容を表すSNMPサービスエラーオブジェクト
     * @throws SnmpNetworkException
     *             どのネットワークインタフェースからも送出できなかった場合
     */
    public SNMPServiceException processAsync(SNMPOption snmpOption,
            DiscoveryTypeOption discoveryTypeOption, ParamInfo paramInfo,
            Object service, int usageProtocol, Object handle,
            EventListener discoveryListener) throws SnmpNetworkException {

        // Always takes the non-v3 path, so replies are filtered on ifPhysAddress and the condition
        // OID.
        SNMPServiceException ret = doProcess(snmpOption, discoveryTypeOption,
                paramInfo, service, usageProtocol, handle, discoveryListener,
                false);
        return ret;
    }

    /**
     * レスポンスを受け取った際に呼び出される．<br>
     * v3以外では，ifPhysAddressと検索条件OIDの値を検査し，ＭＡＣアドレスが重複しない機器のみ通知する．<br>
     * <br>
     * 
     * @param event
     *            MIB情報イベント．<br>
     * @see jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseListener#onResponse(jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseEvent)
     */
    public void onResponse(MIBResponseEvent event) {
        // Each UtilizedSnmp calls this once per reply, so a device reachable over two interfaces
        // can arrive twice; any rejected reply just returns without notifying anyone.
        try {
            // Replies that arrive after cancel are dropped, so no device is reported once
            // completion has been signalled.
            if (this.cancelled) {
                logger.debug("Already cancelled.");
                logger.trace("[end] onResponse(MIBResponseEvent)");
                return;
            }
            MIBResponse mibResponse = event.getMIBResponse();
            if (mibResponse == null) {
                logger.warn("The mibResponse is null.");
                logger.trace("[end] onResponse(MIBResponseEvent)");
                return;
            }
            ManagedProperty[] resultProperties = null;

            // In v3 mode a reply only needs a context engine ID; resultProperties stays null and
            // the event carries just the responding address.
            if (this.isV3) {
                // Only NO_RESPONSE is skipped here; other error codes still pass, so any v3 reply
                // with an engine ID counts as a found device.
                if (mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.NO_RESPONSE) {
                    logger.debug("Exit onResponse (The error code is NO_RESPONSE).");
                    logger.trace("[end] onResponse(MIBResponseEvent)");
                    return;
                }
                if (mibResponse.getSecurityParameter() == null
                        || mibResponse.getSecurityParameter()
                                .getContextEngineID() == null) {
                    logger.debug("The response has no engineID.");
                    logger.trace("[end] onResponse(MIBResponseEvent)");
                    return;
                }
            } else {

                // Non-v3 replies must succeed as a whole; the request asked for two OIDs, so
                // object 0 holds the ifPhysAddress result and object 1 holds the condition result.
                if (mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                    logger.debug("Exit onResponse (The mibResponse is not SUCCESS).");
                    logger.trace("[end] onResponse(MIBResponseEvent)");
                    return;
                }

                // A per-object error on the ifPhysAddress result also rejects the reply.
                if (mibResponse.getMIBObject(0).getError() != null
                        && mibResponse.getMIBObject(0).getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                    logger.debug("Exit onResponse (The mibObject is error).");
                    logger.trace("[end] onResponse(MIBResponseEvent)");
                    return;
                }

                // GetNext returns the OID that follows ifPhysAddress; a device with no such column
                // answers with an OID outside that subtree, which the child check rejects.
                MIBInstance mibInstanceOfMacAddress = mibResponse
                        .getMIBObject(0).getMIBInstance(0);
                if (!RNCUtility.isChildOid(
                        OID_ifPhysAddress,
                        mibInstanceOfMacAddress.getOID())) {
                    logger.debug("Cannnot get ifPhysAddress.");
                    logger.trace("[end] onResponse(MIBResponseEvent)");
                    return;
                }

                if ((mibInstanceOfMacAddress.getValue() != null)
                        && (mibInstanceOfMacAddress.getValue() instanceof byte[])) {
                    // The MAC bytes become a colon-separated hex string, which is the key for
                    // duplicate detection.
                    String currentMacAddress = RNCUtility.toHexString(
                            (byte[]) mibInstanceOfMacAddress.getValue(), ':');
                    // A device that answers through two interfaces gives the same MAC twice, and
                    // only the first reply goes on; an empty string is never treated as a
                    // duplicate.
                    if (!currentMacAddress.equals("")
                            && gotMacAddressList.contains(currentMacAddress)) {
                        logger.debug("Already found the MAC address'es device: "
                                + currentMacAddress);
                        logger.trace("[end] onResponse(MIBResponseEvent)");
                        return;
                    }
                    // The MAC is recorded before the condition check below, so a device rejected
                    // by that check is also skipped on any later reply.
                    gotMacAddressList.add(currentMacAddress);
                    logger.debug("Added the currentMacAddress to gotMacAddressList: "
                            + currentMacAddress
                            + ", gotMacAddressList.size(): "
                            + gotMacAddressList.size());
                } else {
                    // A null or non-byte ifPhysAddress value ends processing of this reply.
                    logger.warn("Will not come here.");
                    logger.trace("[end] onResponse(MIBResponseEvent)");
                    return;
                }

                // The same per-object error check applied to the condition result.
                if (mibResponse.getMIBObject(1).getError() != null
                        && mibResponse.getMIBObject(1).getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                    logger.debug("Exit onResponse (The mibObject is error).");
                    logger.trace("[end] onResponse(MIBResponseEvent)");
                    return;
                }

                MIBInstance mibInstanceOfCondition = mibResponse
                        .getMIBObject(1).getMIBInstance(0);
                // The condition OID is the value of the first role of paramInfo; a device lacking
                // it returns the next OID beyond it and is not reported.
                if (!RNCUtility.isChildOid(this.paramInfo.getRole(0)
                        .getValue(), mibInstanceOfCondition.getOID())) {
                    logger.debug("The target machine does not have the discovery condition's oid: "
                            + event.getAddress());
                    logger.trace("[end] onResponse(MIBResponseEvent)");
                    return;
                }
                // Only INTEGER32 values are reported; a null value passes this check and is
                // reported as it is.
                if ((mibInstanceOfCondition.getValue() != null)
                        && mibInstanceOfCondition.getValueType() != SnmpType.INTEGER32) {
                    return;
                }

                // One property per device, named after paramInfo, indexed by the condition
                // instance identifier as a decimal string, with the returned value.
                resultProperties = new ManagedProperty[1];

                try {
                    // The property carries its own SUCCESS status, separate from the status passed
                    // with the event.
                    SNMPServiceException se = new SNMPServiceException(
                            RNCCommonErrorCode.SUCCESS);
                    resultProperties[0] = new ManagedProperty(
                            this.paramInfo.getName(), Integer.toString(mibResponse
                                    .getMIBObject(1).getMIBInstance(0)
                                    .getIdentifier()), mibResponse.getMIBObject(
                                            1).getMIBInstance(0).getValue(), se);
                } catch (NotEncryptedException nee) {
                    // The property cannot be built, so this reply is dropped.
                    logger.warn("Will not come here.", nee);
                    logger.trace("[end] onResponse(MIBResponseEvent)");
                    return;
                }
            }
            // The address comes from the reply, while the handle, protocol and service stored by
            // doProcess are passed through unchanged.
            DiscoveryEvent discoveryEvent = new DiscoveryEvent(this,
                    this.handle, this.usageProtocol, this.service, "Discovery",
                    event.getAddress(), resultProperties, new SNMPServiceException(
                            RNCCommonErrorCode.SUCCESS));
            // Device events go through the response manager rather than straight to the listener.
            fireOnDiscovery(discoveryEvent);
            return;
        } catch (SnmpWrapperException swe) {
            // A wrapper failure while reading the reply only drops that reply; discovery
            // continues.
            logger.warn("An unexpected exception was thrown.", swe);
            logger.trace("[end] onResponse(MIBResponseEvent)");
            return;
        }
    }

    /**
     * 成功を要因として処理をキャンセルする．<br>
     * 
     * @return リスナーへの通知を行ったか
     */
    public boolean cancel() {
        // Ends the discovery with a SUCCESS reason, so the listener sees a normal finish.
        boolean ret = cancel(new SNMPServiceException(
                RNCCommonErrorCode.SUCCESS));
        return ret;
    }

    /**
     * 処理をキャンセルし，完了をリスナーに通知する．<br>
     * 
     * @param error
     *            キャンセル要因エラー情報オブジェクト
     * @return リスナーへの通知を行ったか
     */
    public boolean cancel(SNMPServiceException error) {
        // Stays false when discovery was already cancelled, or when there is neither a response
        // manager nor a listener.
        boolean resultNotified = false;
        // 1.二重キャンセルの防止
        boolean doCancel = false;
        // The test and set run under the object lock, so of two concurrent cancels only one stops
        // the components and notifies.
        synchronized (this) {
            if (!this.cancelled) {
                this.cancelled = true;
                doCancel = true;
            }
        }
        if (doCancel) {
            // 3.SNMP処理スレッドの停止
            for (int i = 0; i < this.utilizedSnmps.length; i++) {
                try {
                    // Detaches this listener from each component; a failure on one component does
                    // not stop the others from being cancelled.
                    this.utilizedSnmps[i].cancel(this);
                } catch (SnmpNetworkException e) {
                    // 無視する
                }
            }
            // 5.リスナー呼び出し
            DiscoveryEvent discoveryEvent = new DiscoveryEvent(this,
                    this.handle, this.usageProtocol, this.service, "Discovery",
                    null, null, error);
            // Once device events have gone to the manager, the completion event is passed to the
            // same manager through setTimeout instead of going to the listener directly.
            if (this.responseManager != null) {
                this.responseManager.setTimeout(discoveryEvent);
                resultNotified = true;
            } else {
                // If no device was found yet, no manager exists and the listener is told directly;
                // the event has no address and no properties, only the error.
                if (this.discoveryListener != null) {
                    this.discoveryListener.discoveryFinished(discoveryEvent);
                    resultNotified = true;
                }
            }
        }
        return resultNotified;
    }

    /**
     * 各プロトコル共通のエントリポイント．<br>
     * SNMPv3で送出するかをisV3のフラグで受け取る．<br>
     * <br>
     * 
     * @param snmpOption
     *            SNMPオプション
     * @param discoveryTypeOption
     *            機器検索のタイプを表す<br>
     *            オプション情報．
     *            ブロードキャスト検索ではBroadcastOptionのインスタンスを渡す
     * @param paramInfo
     *            パラメータ情報
     * @param service
     *            デバイスの所属サービス．
     * @param usageProtocol
     *            デバイスの使用プロトコル．
     * @param handle
     *            ハンドル．
     * @param discoveryListener
     *            機器検索完了時の通知を行うリスナーの通知先
     * @param isV3
     *            SNMPv3で送出するか
     * @return 送出できた場合はnull，それ以外はエラー内容を表すSNMPサービスエラーオブジェクト
     * @throws SnmpNetworkException
     *             どのネットワークインタフェースからも送出できなかった場合
     */
    private SNMPServiceException doProcess(SNMPOption snmpOption,
            DiscoveryTypeOption discoveryTypeOption, ParamInfo paramInfo,
            Object service, int usageProtocol, Object handle,
            EventListener discoveryListener, boolean isV3)
            throws SnmpNetworkException {

        // onResponse reads this flag on every reply, so it is set before any request goes out,
        // even on the error returns below.
        this.isV3 = isV3;
        if (!this.alreadyCalled) {
            this.alreadyCalled = true;
        }

        // ブロードキャストオプションのみサポートしている
        if (discoveryTypeOption instanceof BroadcastOption) {
            BroadcastOption broadcastOption = (BroadcastOption) discoveryTypeOption;
            // paramInfoは検索条件OIDが設定されていなければならない
            if (paramInfo.getRoleSize() == 0) {
                // Without a role there is no condition OID to request, so the call returns a
                // WRONG_XML_DESCRIPTION error and sends nothing.
                String message = "The paramInfo has no roleInfos in "
                        + "BroadcastDiscoveryParamController: " + paramInfo;
                SNMPServiceException errorResult = new SNMPServiceException(
                        RNCCommonErrorCode.WRONG_XML_DESCRIPTION, message);
                return errorResult;
            }

            // リスナーがDiscoveryListenerか判定
            if (!(discoveryListener instanceof DiscoveryListener)) {
                // A null listener also fails this check and gets the UNEXPECTED error.
                String message = "The listener is not a DiscoveryListener "
                        + "in BroadcastDiscoveryParamController.";
                SNMPServiceException errorResult = new SNMPServiceException(
                        RNCCommonErrorCode.UNEXPECTED, message);
                return errorResult;
            }

            DiscoveryListener currentListener = (DiscoveryListener) discoveryListener;

            // All call state is stored before any request is sent, because onResponse,
            // fireOnDiscovery and cancel read these fields.
            this.discoveryListener = currentListener;

            // The passed SNMPOption itself is changed below: its timeout becomes the broadcast
            // timeout and its retry count becomes zero.
            this.snmpOption = snmpOption;
            this.broadcastOption = broadcastOption;
            this.paramInfo = paramInfo;
            this.service = service;
            this.usageProtocol = usageProtocol;
            this.handle = handle;

            // タイムアウトを設定する
            this.snmpOption.setTimeout(this.broadcastOption.getTimeout());

            // ブロードキャスト送信は最大一回なので
            this.snmpOption.setRetryCount(0);

            // 送信先を決める
            SnmpProtocolOption snmpProtocolOption = this.snmpOption.toSnmpProtocolOption(this.broadcastOption.getBroadcastAddress());

            // 送出処理を行う．ここでは完了や失敗は待たない
            boolean successOnceOrMore = false;
            // In v3 no OIDs are sent (null), as only the engine ID of each reply is used;
            // otherwise GetNext asks for ifPhysAddress and the condition OID in that order,
            // matching objects 0 and 1 in onResponse.
            String[] oids = null;
            if (!isV3) {
                oids = new String[]{
                    OID_ifPhysAddress,
                    paramInfo.getRole(0).getValue()
                };
            }
            // Every component sends with this object as listener, so all replies reach onResponse;
            // this loop does not wait for any of them.
            for (int i = 0; i < this.utilizedSnmps.length; i++) {
                try {
                    utilizedSnmps[i].getNextClassically(snmpProtocolOption, oids, handle, this);
                    successOnceOrMore = true;
                } catch (SnmpNetworkException sne) {
                    // An invalid OID fails the whole call at once with INVALID_OBJECT_ID_FORMAT,
                    // the remaining components are not tried and those that already sent are not
                    // cancelled here; any other network error on one component is ignored so the
                    // others can still send.
                    if (sne.getErrorCode() == SnmpNetworkErrorCode.INVALID_OID) {
                        String message = "In BroadcastDiscoveryParamController.";
                        SNMPServiceException errorResult = new SNMPServiceException(
                                RNCCommonErrorCode.INVALID_OBJECT_ID_FORMAT,
                                message + sne.getMessage());
                        return errorResult;
                    }
                }
            }
            // Sending through at least one component counts as success; with three interfaces of
            // which two fail, the call still returns null.
            if (!successOnceOrMore) {
                // どのコンポーネントも送出していない場合はエラーにする
                String message = "Not sended by any network interfaces in "
                        + "BroadcastDiscoveryParamController.";
                throw new SnmpNetworkException(
                        SnmpNetworkErrorCode.CANNOT_SEND, message);
            }
            return null;
        } else {
            // 所定のオプション以外が渡された場合はエラー response
            String message = "The option is unsupported by broadcast discovery "
                    + "in BroadcastDiscoveryParamController:"
                    + discoveryTypeOption;
            // Any discovery type other than BroadcastOption gets UNSUPPORTED_OPTION and nothing is
            // sent or stored.
            SNMPServiceException unsupportedOptionError = new SNMPServiceException(
                    RNCCommonErrorCode.UNSUPPORTED_OPTION, message);
            return unsupportedOptionError;
        }
    }

    /**
     * 機器が見つかったときにリスナーに通知する．<br>
     * 
     * @param event
     *            ブロードキャスト機器検索完了通知のイベントオブジェクト
     */
    private void fireOnDiscovery(DiscoveryEvent event) {
        // The manager and its worker are created on the first found device and reused for every
        // later one; with no listener the event is dropped.
        if (responseManager == null) {
            if (discoveryListener != null) {
                this.responseManager = new DiscoveryResponseManager(
                        discoveryListener);
                this.responseManager.startWorker();
                // The first event is handed over right after the worker starts.
                this.responseManager.setResponse(event);
            }
        } else {
            this.responseManager.setResponse(event);
        }
    }
}
