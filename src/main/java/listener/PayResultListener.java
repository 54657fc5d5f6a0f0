package listener;

/**
 * Told when the user comes back from a payment, so the order can be checked.
 */
public interface PayResultListener {

    /**
     * WXPayEntryActivity calls this after a successful WeChat payment.
     */
    void onPayResult();
}
