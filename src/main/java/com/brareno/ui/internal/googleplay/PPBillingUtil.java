/*
 * Completes Google Play purchases for the payment core by pairing server calls made through PPCore
 * with short-lived BillingClient connections. The finish methods report a pay id to the server and
 * then consume or acknowledge the matching Play purchase. The retry methods query owned in-app and
 * subscription purchases, send their JSON and signatures to the server inside an "orders" array,
 * and act on each returned result. For each result they may record the token in purchaseTokenMap,
 * notify listeners through JSONManager, acknowledge subscriptions, or hand force-receipt order ids
 * to forceFinishPurchase. All Google work finishes in listener callbacks, so every method returns
 * before Play has answered.
 */
package com.brareno.ui.internal.googleplay;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.PayErrorCode;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and purchaseTokenMap is its only mutable state; that map is a plain
 * HashMap written from the retry callbacks below.
 */
public class PPBillingUtil {

	/** log tag */
	private static final String TAG_RETRY = "pplus_gg_retry";

	/** log tag */
	private static final String TAG_FINISH = "pplus_gg_finish";

	/** Maps pay id to Google purchase token */
	public static final Map<String, String> purchaseTokenMap = new HashMap<String, String>();

	/**
	 * acknowledgePurchase function
	 *
	 * @param purchaseToken
	 * @param payId
	 */
	public static void acknowledgePurchase(final String purchaseToken, final String payId ) {
		// Reports payId to the server, then connects to Play and acknowledges the owned
		// subscription whose token equals purchaseToken. The retry paths call it for verified
		// items of type "subs". The server call and the Google acknowledgement start
		// independently, so neither waits for the other.
		PPLog.d(TAG_FINISH, "[acknowledgePurchase] purchaseID:" + purchaseToken + ",payId:" + payId);

		// Without the core there is no context for the BillingClient and no server API, so the
		// method stops after logging.
		final PPCore ppCore = PPCore.getInstance();
		if (ppCore == null) {
			PPLog.e(TAG_FINISH, "ppCore is null");
			return;
		}

		// A null payId skips only the server notification; the Google acknowledgement below still
		// runs.
		if (payId != null) {
			// The adapter callbacks only log, so the caller never learns the outcome of the server
			// call.
			PPCore.getInstance().finishPurchase(payId, new ApiCallbackAdapter<Boolean>() {
				@Override
				public void onError(Throwable e) {
					super.onError(e);
					PPLog.d(TAG_FINISH, "finishPurchase error! pay_id:" + payId);
				}

				@Override
				public void onSuccess(Boolean result) {
					super.onSuccess(result);
					PPLog.d(TAG_FINISH, "finishPurchase success! pay_id:" + payId);
				}
			});
		}

		// Create the billing client.
		final BillingClient billingClient = BillingClient.newBuilder(ppCore.getCtx())
				.setListener((billingResult, purchases) -> {
					// The builder requires a purchases-updated listener, but this client never
					// launches a purchase flow, so the listener only logs.
					PPLog.e("PPBillingUtill acknowledgePurchase onPurchasedUpdated");
				}).enablePendingPurchases().build();

		// Setup is asynchronous, so all querying and acknowledging happens inside
		// onBillingSetupFinished.
		billingClient.startConnection(new BillingClientStateListener() {
			/**
			 * Called to notify that connection to billing service was lost.
			 */
			@Override
			public void onBillingServiceDisconnected() {
				// No reconnect is attempted here; the work for this call simply does not happen if
				// the service drops.
				PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
			}


			/**
			 * Called to notify that setup is complete.
			 * @param billingResult
			 */
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				// A failed setup ends the connection here, because no later callback would run to
				// close it.
				if (responseCode != BillingClient.BillingResponseCode.OK) {
					PPLog.e("startSetup error : " + responseCode);
					billingClient.endConnection();
					return;
				}

				PPLog.e("The BillingClient is ready.");

				// Only subscription purchases are searched, so a token that belongs to an in-app
				// purchase finds no match and nothing is acknowledged.
				final Purchase.PurchasesResult purchasesresult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

				final List<Purchase> listPurchase = purchasesresult.getPurchasesList();
				// A null list and an empty list both close the connection and return, because no
				// acknowledge response will arrive to close it.
				if (listPurchase == null) {
					PPLog.e("listPurchase is none.");
					billingClient.endConnection();
					return ;
				}

				if (listPurchase.isEmpty()) {
					PPLog.e("Unconsumed item is none.");
					billingClient.endConnection();
					return ;
				}

				for (Purchase purchase : listPurchase) {
					// Matches by exact string equality on the purchase token. With owned purchases
					// [A, B] and purchaseToken B, only B is acknowledged.
					if (purchase.getPurchaseToken().equals(purchaseToken)) {
						PPLog.e("member force_finish purchaseToken : " + purchase.getPurchaseToken());

						// Acknowledge a purchases
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchaseToken)
										.build();

						// The connection is closed inside this callback, and only when the
						// acknowledge response is OK.
						billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

							/**
							 * Called to notify that an acknowledge purchase response was received.
							 * @param billingResult
							 */
							@Override
							public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
								int responseCode = billingResult.getResponseCode();
								// A failed acknowledgement is logged and not retried.
								if (responseCode != BillingClient.BillingResponseCode.OK) {
									PPLog.e(TAG_FINISH, "member consumeAsync error : " + billingResult);
									return;
								}

								PPLog.e(TAG_FINISH, "acknowledge success. purchase process termination.");
								billingClient.endConnection();
							}
						});
					}

					// This log runs for every owned purchase, whether or not it matched.
					PPLog.d("Diff google purchase order id:" + purchase.getOrderId() + ", purchase Token:" + purchase.getPurchaseToken());
				}
			}
		});
	}

	/**
	 * consumeToGoogle function
	 *
	 * @param ppCore
	 * @param orderId
	 */
	private static void consumeToGoogle(final PPCore ppCore, final List<String> orderId) {
		// Create the billing client.
		final BillingClient billingClient = BillingClient.newBuilder(ppCore.getCtx())
				.setListener((billingResult, purchases) -> {
					// Only reached from forceFinishPurchase after the server accepted the force
					// finish, so ppCore and orderId were already null-checked by that caller.
					PPLog.e("PPBillingUtill consumeToGoogle onPurchasedUpdated");
				}).enablePendingPurchases().build();

		// Consumes on Google every owned in-app purchase whose order id appears in orderId, using
		// one connection for all of them.
		billingClient.startConnection(new BillingClientStateListener() {
			/**
			 * Called to notify that connection to billing service was lost.
			 */
			@Override
			public void onBillingServiceDisconnected() {
				PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
			}


			/**
			 * Called to notify that setup is complete.
			 *
			 * @param billingResult
			 */
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK) {
					PPLog.e("startSetup error : " + responseCode);
					return;
				}

				PPLog.e("The BillingClient is ready.");

				// Only in-app purchases are queried, so order ids of subscriptions in the list
				// never match and are not consumed.
				final Purchase.PurchasesResult purchasesresult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

				final List<Purchase> listPurchase = purchasesresult.getPurchasesList();
				if (listPurchase == null) {
					PPLog.e("listPurchase is null");
					return;
				}

				if (listPurchase.isEmpty()) {
					PPLog.e("Unconsumed item is none.");
					billingClient.endConnection();
					return;
				}

				// Compares each requested order id with each owned purchase. For ids [X, Y] and
				// purchases [P with X, Q], P is consumed once, and the else branch logs the pairs
				// (X,Q), (Y,P) and (Y,Q).
				for (int i = 0; i < orderId.size(); i++) {
					for (Purchase purchase : listPurchase) {
						if (purchase.getOrderId().equals(orderId.get(i))) {
							PPLog.e("member force_finish purchaseToken : " + purchase.getPurchaseToken());
							ConsumeParams consumeParams =
									ConsumeParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();

							// Each matching purchase gets its own consume request on the shared
							// client, and each OK response calls endConnection.
							billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
								@Override
								public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
									int responseCode = billingResult.getResponseCode();
									// A failed consume is only logged; the order stays owned on
									// Google.
									if (responseCode != BillingClient.BillingResponseCode.OK) {
										PPLog.e(TAG_FINISH, "member consumeAsync error : " + billingResult);
										return;
									}

									PPLog.e(TAG_FINISH, "consumeAsync success. purchase process termination.");
									billingClient.endConnection();
								}
							});
						} else {
							PPLog.e("Input purchase order id: " + orderId.get(i));
							PPLog.e("Diff google purchase order id:" + purchase.getOrderId() + ", purchase Token:" + purchase.getPurchaseToken());
						}
					}
				}
			}
		});
	}

	/**
	 * finishPurchase function
	 *
	 * @param purchaseId
	 * @param payId
	 */
	public static void finishPurchase(final String purchaseId, final String payId ) {
		// Reports payId to the server, then consumes the owned in-app purchase whose Google order
		// id equals purchaseId. Consuming removes it from the owned list that the retry queries
		// read.
		PPLog.d(TAG_FINISH, "[finishPurchase] purchaseID:" + purchaseId + ",payId:" + payId);

		final PPCore ppCore = PPCore.getInstance();
		if (ppCore == null) {
			PPLog.e(TAG_FINISH, "ppCore is null");
			return;
		}

		// As in acknowledgePurchase, a null payId skips only the server step, not the consume.
		if (payId != null) {
			PPCore.getInstance().finishPurchase(payId, new ApiCallbackAdapter<Boolean>() {
				@Override
				public void onError(Throwable e) {
					super.onError(e);
					PPLog.d(TAG_FINISH, "finishPurchase error! pay_id:" + payId);
				}

				@Override
				public void onSuccess(Boolean result) {
					super.onSuccess(result);
					PPLog.d(TAG_FINISH, "finishPurchase success! pay_id:" + payId);
				}
			});
		}

		// Create the billing client.
		final BillingClient billingClient = BillingClient.newBuilder(ppCore.getCtx())
				.setListener((billingResult, purchases) -> {
					PPLog.e("PPBillingUtill finishPurhcase onPurchasedUpdated");
				}).enablePendingPurchases().build();

		billingClient.startConnection(new BillingClientStateListener() {
			/**
			 * Called to notify that connection to billing service was lost.
			 */
			@Override
			public void onBillingServiceDisconnected() {
				PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
			}


			/**
			 * Called to notify that setup is complete.
			 * @param billingResult
			 */
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK) {
					PPLog.e("startSetup error : " + responseCode);
					billingClient.endConnection();
					// Setup failure closes the connection at once, since no consume callback will
					// follow.
					return;
				}

				PPLog.e("The BillingClient is ready.");

				// Only in-app purchases are searched, so a subscription order id is never consumed
				// here.
				final Purchase.PurchasesResult purchasesresult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

				final List<Purchase> listPurchase = purchasesresult.getPurchasesList();
				if (listPurchase == null) {
					PPLog.e("listPurchase is null");
					billingClient.endConnection();
					return;
				}

				if (listPurchase.isEmpty()) {
					PPLog.e("Unconsumed item is none.");
					billingClient.endConnection();
					return ;
				}

				for (Purchase purchase : listPurchase) {
					// purchaseId is compared with the Google order id, not with the purchase
					// token; finishPurchaseWithToken handles the token case.
					if (purchase.getOrderId().equals(purchaseId)) {
						PPLog.d("Diff google purchase order id:" + purchase.getOrderId() + ", purchase Token:" + purchase.getPurchaseToken());

						ConsumeParams consumeParams =
								ConsumeParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();

						// Only an OK consume response closes the connection.
						billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
							@Override
							public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
								int responseCode = billingResult.getResponseCode();
								if (responseCode != BillingClient.BillingResponseCode.OK) {
									PPLog.e(TAG_FINISH, "member consumeAsync error : " + billingResult);
									return;
								}

								PPLog.e(TAG_FINISH, "consumeAsync success. purchase process termination.");
								billingClient.endConnection();
							}
						});
					}

					// A matched purchase is logged twice, once inside the branch and once here.
					PPLog.d("Diff google purchase order id:" + purchase.getOrderId() + ", purchase Token:" + purchase.getPurchaseToken());
				}
			}
		});
	}

	/**
	 * finishPurchaseWithToken function
	 *
	 * @param purchaseToken
	 * @param payId
	 */
	public static void finishPurchaseWithToken(final String purchaseToken, final String payId ) {
		// Reports payId to the server, then consumes the given token directly without querying
		// owned purchases first, so no order-id lookup is needed.
		PPLog.d(TAG_FINISH, "[finishPurchase] purchaseToken:" + purchaseToken + ",payId:" + payId);

		final PPCore ppCore = PPCore.getInstance();
		if (ppCore == null) {
			PPLog.e(TAG_FINISH, "ppCore is null");
			return;
		}

		// A null payId skips the server notification only; the consume still goes ahead.
		if (payId != null) {
			PPCore.getInstance().finishPurchase(payId, new ApiCallbackAdapter<Boolean>() {
				@Override
				public void onError(Throwable e) {
					super.onError(e);
					PPLog.d(TAG_FINISH, "finishPurchase error! pay_id:" + payId);
				}

				@Override
				public void onSuccess(Boolean result) {
					super.onSuccess(result);
					PPLog.d(TAG_FINISH, "finishPurchase success! pay_id:" + payId);
				}
			});
		}

		// Create the billing client.
		final BillingClient billingClient = BillingClient.newBuilder(ppCore.getCtx())
				.setListener((billingResult, purchases) -> {
					PPLog.e("PPBillingUtill finishPurchaseWithToken onPurchasedUpdated");
				})
				.enablePendingPurchases()
				.build();

		// Start connection with the Play Store back-end
		billingClient.startConnection(new BillingClientStateListener() {
			/**
			 * Called to notify that connection to billing service was lost.
			 */
			@Override
			public void onBillingServiceDisconnected() {
				PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
			}


			/**
			 * Called to notify that setup is complete.
			 * @param billingResult
			 */
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK) {
					PPLog.e("startSetup error : " + responseCode);
					// A failed setup closes the client, because the consume request below is never
					// sent.
					billingClient.endConnection();
					return;
				}

				PPLog.e("The BillingClient is ready.");

				// The caller's token is passed to Google as given, and a non-OK response is only
				// logged.
				final ConsumeParams consumeParams = ConsumeParams.newBuilder()
						.setPurchaseToken(purchaseToken)
						.build();

				billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult result, String purchaseToken) {
						int responseCode = result.getResponseCode();
						if (responseCode != BillingClient.BillingResponseCode.OK) {
							PPLog.e(TAG_FINISH, "member consumeAsync error : " + result);
							return;
						}

						PPLog.e(TAG_FINISH, "consumeAsync success. purchase process termination.");
						billingClient.endConnection();
					}
				});
			}
		});
	}

	/**
	 * forceFinishPurchase function
	 *
	 * @param orderId
	 */
	public static void forceFinishPurchase(final List<String> orderId) {
		// Asks the server to force-finish the listed order ids, and consumes them on Google only
		// after the server succeeds. If the server call fails, the purchases remain owned on
		// Google.
		PPLog.d(TAG_FINISH, "[finishPurchase] purchaseToken:" + orderId);
		final PPCore ppCore = PPCore.getInstance();
		if (ppCore == null) {
			PPLog.e(TAG_FINISH, "ppCore is null");
			return;
		}
		// A null list is rejected, but an empty list is still sent to the server.
		if (orderId == null) {
			PPLog.e(TAG_FINISH, "orderId is null");
			return;
		}
		// The log lines in both callbacks print the whole order-id list under the pay_id label.
		PPCore.getInstance().forceFinishPurchase(orderId, new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onError(Throwable e) {
				super.onError(e);
				PPLog.d(TAG_FINISH, "finishPurchase error! pay_id:" + orderId);
			}

			@Override
			public void onSuccess(Boolean result) {
				super.onSuccess(result);
				PPLog.d(TAG_FINISH, "finishPurchase success! pay_id:" + orderId);
				// Reuses the ppCore captured at entry rather than fetching the instance again.
				PPBillingUtil.consumeToGoogle(ppCore, orderId);
			}
		});
	}

	/**
	 * retryUnfinishedTransaction function
	 */
	public static void retryUnfinishedTransaction() {
		// Re-verifies every purchase still owned on Google with the server and reports each result
		// through a separate JSONManager.invokeOnRetryPurchase call. The early exits, the server
		// error and the success path all call Utility.callDelegateOnRetryUnfinishedPurchaseEnd so
		// that listeners learn the retry ended.
		PPLog.d(TAG_FINISH, "[retryUnfinishedPurchaseTransaction()]");

		final PPCore ppCore = PPCore.getInstance();
		if(ppCore == null){
			PPLog.e(TAG_FINISH, "ppCore is null");
			// The end notification is sent even when nothing could start.
			Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
			return ;
		}

		final BillingClient billingClient = BillingClient.newBuilder(ppCore.getCtx())
				.setListener((billingResult, purchases) -> {
					PPLog.e("PPBillingUtill retryUnfinishedPurchase() onPurchasedUpdated");
				}).enablePendingPurchases().build();

		billingClient.startConnection(new BillingClientStateListener() {
			/**
			 * Called to notify that connection to billing service was lost.
			 */
			@Override
			public void onBillingServiceDisconnected() {
				PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
			}


			/**
			 * Called to notify that setup is complete.
			 * @param billingResult
			 */
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// From here on, each failure exit both sends the end notification and closes the
				// client.
				int responseCode = billingResult.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK) {
					PPLog.e("startSetup error : " + responseCode);
					Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
					billingClient.endConnection();
					return;
				}

				PPLog.e("The BillingClient is ready.");

				// queryPurchases returns its result directly, so both product types are read
				// synchronously inside this setup callback.
				final Purchase.PurchasesResult purchasesresult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				final Purchase.PurchasesResult purchasesresultSub = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

				// Stops only when both queries fail. For example, an OK in-app result with a
				// failed subscription result still continues with the in-app purchases.
				if (purchasesresult.getResponseCode() != BillingClient.BillingResponseCode.OK && purchasesresultSub.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					Utility.callDelegateOnRetryUnfinishedPurchaseEnd() ;
					billingClient.endConnection();
					return ;
				}

				// Each list is logged inside its own try, so a failure while logging it does not
				// stop the retry.
				try {
					PPLog.e(TAG_RETRY, "queryInventoryAsync_inapp list : " + purchasesresult.getPurchasesList().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					PPLog.e(TAG_RETRY, "queryInventoryAsync_subs list : " + purchasesresultSub.getPurchasesList().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The merged list starts from the in-app result, and the subscription purchases
				// are appended to it.
				List<Purchase> listPurchase = purchasesresult.getPurchasesList();

				// If the subscription list cannot be read, the catch ignores it and only in-app
				// purchases are processed.
				try {
					for (Purchase purchase : purchasesresultSub.getPurchasesList()) {
						listPurchase.add(purchase);
					}
				} catch (Exception e) {
					// Do Nothing
				}

				// With nothing owned, the retry ends without contacting the server.
				if (listPurchase.isEmpty()) {
					PPLog.e("Unconsumed item is none.");
					Utility.callDelegateOnRetryUnfinishedPurchaseEnd() ;
					billingClient.endConnection();
					return ;
				}

				// accParams starts as null. Each call receives the array built so far plus one
				// purchase's original JSON and signature, and its return value is kept for the
				// next iteration.
				JSONArray accParams = null;
				for (Purchase purchase : listPurchase) {
					PPLog.d("Diff google purchase order id:" + purchase.getOrderId() + ", purchase Token:" + purchase.getPurchaseToken());

					accParams = Utility.getAccArrayParamsOne(accParams, purchase.getOriginalJson(), purchase.getSignature());
				}

				// The request body has the form {"orders": accParams}.
				JSONObject jsonForVerify = new JSONObject();
				try {
					jsonForVerify.put("orders", accParams);
				} catch (JSONException e) {
					PPLog.e(TAG_RETRY, "JSONException error : " + e.toString());
					Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
					billingClient.endConnection();
					return ;
				}

				String verifyData = jsonForVerify.toString();
				// The server returns a list of GoogleIAPResult, and the success callback below
				// walks through it.
				PPCore.getInstance().registerProductOfGooglePlayMarketV4_NEW("notelk", verifyData, "", new ApiCallbackAdapter<List<GoogleIAPResult>>()	// verify purchases with the server
				{
					@Override
					public void onError(Throwable e)
					{
						super.onError(e);

						// The error types are not told apart; every error ends the retry the same
						// way.
						if(e instanceof TimeoutException){

						}else if(e instanceof RequestFailException){

						}else{

						}
						// The end notification is sent and the client is closed whatever the error
						// was.
						Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
						billingClient.endConnection();
					}

					@Override
					public void onSuccess(final List<GoogleIAPResult> result)
					{
						super.onSuccess(result);

						// check if result is valid
						List<String> forceFinishOrderId = new ArrayList<String>();
						// Items already effected are skipped completely. Items with a force
						// receipt are queued for forceFinishPurchase whatever their result.
						// Verified items record their token, notify listeners with an empty error
						// code, and acknowledge subscriptions. Failed items notify listeners with
						// an error code.
						for (final GoogleIAPResult item : result) {
							PPLog.d(TAG_RETRY, "pp registerMarketV3 result:" + item.toString());
							if (item.getIsEffected())
								continue;

							if (item.getForceReceipt())
								forceFinishOrderId.add(item.getOrderId());

							if (item.getResult()) {
								// Keyed by pay id, so a repeated pay id overwrites the earlier
								// token.
								purchaseTokenMap.put(item.getPayId(), item.getGooglePurchaseToken());
								JSONManager.invokeOnRetryPurchase(item.getProductId(), item.getOrderId(), item.getProductType(), item.getPayId(), null,
										item.getUserPayload(), item.getPurchaseToken(), item.getTime(), false, "", "", item.getGooglePurchaseToken(), item.getIsTokenFinish());

								// Only subscriptions are acknowledged at this point; verified
								// in-app purchases are neither consumed nor acknowledged here.
								if("subs".equals(item.getProductType())) {
									PPBillingUtil.acknowledgePurchase(item.getGooglePurchaseToken(), item.getPayId());
								}
							} else {
								PPLog.d(TAG_RETRY, "pp registerMarketV3 result error! productId:" + item.getProductId());

								// A nonzero wrong-member value is sent as text with the
								// wrong-member code, so a value of 3 gives the message "3". A
								// value of 0 selects the verify error code with an empty message
								// instead.
								if (item.getWrongMember() != 0) {
									JSONManager.invokeOnRetryPurchase(item.getProductId(), item.getOrderId(), item.getProductType(), item.getPayId(), null,
											item.getUserPayload(), item.getPurchaseToken(), item.getTime(), false, PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code, String.valueOf(item.getWrongMember()), item.getGooglePurchaseToken(), item.getIsTokenFinish());
								} else {
									JSONManager.invokeOnRetryPurchase(item.getProductId(), item.getOrderId(), item.getProductType(), item.getPayId(), null,
											item.getUserPayload(), item.getPurchaseToken(), item.getTime(), false, PayErrorCode.API_ERR_PAY_VERIFY.code, "", item.getGooglePurchaseToken(), item.getIsTokenFinish());
								}
							}
						}

						// forceFinishPurchase runs asynchronously, so it can still be in progress
						// when the end notification below fires.
						if (!forceFinishOrderId.isEmpty())
							PPBillingUtil.forceFinishPurchase(forceFinishOrderId);

						Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
						billingClient.endConnection();
					}
				});
			}
		});
	}

	/**
	 * retryUnfinishedTransaction function
	 *
	 * @param callback
	 */
	public static void retryUnfinishedTransaction(final PPCallback callback) {
		// Follows the same flow as the no-argument version, but gathers the items into one list
		// and calls invokeOnRetryPurchase once with the callback. On early exits and on a server
		// error, null is passed in place of the list.
		PPLog.d(TAG_FINISH, "[retryUnfinishedPurchaseTransaction()]");

		final PPCore ppCore = PPCore.getInstance();
		if(ppCore == null){
			PPLog.e(TAG_FINISH, "ppCore is null");
			// The callback receives null here, just as on every other failure exit below.
			JSONManager.invokeOnRetryPurchase(null, callback);
			return ;
		}

		final BillingClient billingClient = BillingClient.newBuilder(ppCore.getCtx())
				.setListener((billingResult, purchases) -> {
					PPLog.e("PPBillingUtill retryUnfinishedTransaction onPurchasedUpdated");
				})
				.enablePendingPurchases()
				.build();

		billingClient.startConnection(new BillingClientStateListener() {
			/**
			 * Called to notify that connection to billing service was lost.
			 */
			@Override
			public void onBillingServiceDisconnected() {
				PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
			}


			/**
			 * Called to notify that setup is complete.
			 * @param billingResult
			 */
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK) {
					PPLog.e("startSetup error : " + responseCode);
					JSONManager.invokeOnRetryPurchase(null, callback);
					billingClient.endConnection();
					return;
				}

				PPLog.e("The BillingClient is ready.");

				final Purchase.PurchasesResult purchasesresult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				final Purchase.PurchasesResult purchasesresultSub = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

				// As in the other overload, the method carries on when at least one of the two
				// queries succeeded.
				if (purchasesresult.getResponseCode() != BillingClient.BillingResponseCode.OK && purchasesresultSub.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					JSONManager.invokeOnRetryPurchase(null, callback);
					billingClient.endConnection();
					return ;
				}

				try {
					PPLog.e(TAG_RETRY, "queryInventoryAsync_inapp list : " + purchasesresult.getPurchasesList().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					PPLog.e(TAG_RETRY, "queryInventoryAsync_subs list : " + purchasesresultSub.getPurchasesList().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// In-app purchases come first and subscription purchases are appended after them,
				// so the server receives them in that order.
				List<Purchase> listPurchase = purchasesresult.getPurchasesList();

				try {
					for (Purchase purchase : purchasesresultSub.getPurchasesList()) {
						listPurchase.add(purchase);
					}
				} catch (Exception e) {
					// Do Nothing
				}

				// Logs the merged count before the empty check, so a count of zero is logged just
				// before the early return.
				PPLog.d(TAG_RETRY, "Purchase count : " + listPurchase.size());

				if (listPurchase.isEmpty()) {
					PPLog.e("Unconsumed item is none.");
					JSONManager.invokeOnRetryPurchase(null, callback);
					billingClient.endConnection();
					return ;
				}

				JSONArray accParams = null;
				for (Purchase purchase : listPurchase) {
					PPLog.d("Diff google purchase order id:" + purchase.getOrderId() + ", purchase Token:" + purchase.getPurchaseToken());

					accParams = Utility.getAccArrayParamsOne(accParams, purchase.getOriginalJson(), purchase.getSignature());
				}

				JSONObject jsonForVerify = new JSONObject();
				try {
					// The "orders" wrapper matches the request format of the no-argument overload.
					jsonForVerify.put("orders", accParams);
				} catch (JSONException e) {
					PPLog.e(TAG_RETRY, "JSONException error : " + e.toString());
					JSONManager.invokeOnRetryPurchase(null, callback);
					billingClient.endConnection();
					return ;
				}

				String verifyData = jsonForVerify.toString();
				PPCore.getInstance().registerProductOfGooglePlayMarketV4_NEW("notelk", verifyData, "", new ApiCallbackAdapter<List<GoogleIAPResult>>()	// verify purchases with the server
				{
					@Override
					public void onError(Throwable e)
					{
						super.onError(e);

						if(e instanceof TimeoutException){

						}else if(e instanceof RequestFailException){

						}else{

						}

						// Any server error gives the callback null, not an empty list.
						JSONManager.invokeOnRetryPurchase(null, callback);
						billingClient.endConnection();
					}

					@Override
					public void onSuccess(final List<GoogleIAPResult> result)
					{
						super.onSuccess(result);

						// check if result is valid
						List<String> forceFinishOrderId = new ArrayList<String>();
						// This list receives every item that was not already effected. Verified
						// items are added with an empty error code, and the whole list goes to the
						// callback.
						List<Map<String, Object>> purchaseItems = new ArrayList<Map<String, Object>>();
						// Applies the same per-item rules as the first overload, but builds map
						// entries with makePurchaseItem instead of notifying listeners once per
						// item.
						for (final GoogleIAPResult item : result) {
							PPLog.d(TAG_RETRY, "pp registerMarketV3 result:" + item.toString());
							if (item.getIsEffected())
								continue;

							if (item.getForceReceipt())
								forceFinishOrderId.add(item.getOrderId());

							// Failed items keep their pay id and tokens in the entry and differ
							// only by error code and message.
							if (item.getResult() == false) {
								PPLog.d(TAG_RETRY, "pp registerMarketV3 result error! productId:" + item.getProductId());

								PPLog.e(String.valueOf(item.getWrongMember()));
								if (item.getWrongMember() != 0) {
									purchaseItems.add(JSONManager.makePurchaseItem(item.getProductId(), item.getOrderId(), item.getProductType(), item.getPayId(), null,
											item.getUserPayload(), item.getPurchaseToken(), item.getTime(), false, PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code, String.valueOf(item.getWrongMember()), item.getGooglePurchaseToken(), item.getIsTokenFinish()));
								} else {
									purchaseItems.add(JSONManager.makePurchaseItem(item.getProductId(), item.getOrderId(), item.getProductType(), item.getPayId(), null,
											item.getUserPayload(), item.getPurchaseToken(), item.getTime(), false, PayErrorCode.API_ERR_PAY_VERIFY.code, "", item.getGooglePurchaseToken(), item.getIsTokenFinish()));
								}
							} else {
								// Verified subscriptions are acknowledged before their token is
								// recorded; both steps run only for successful items.
								if ("subs".equals(item.getProductType())) {
									PPBillingUtil.acknowledgePurchase(item.getGooglePurchaseToken(), item.getPayId());
								}
								purchaseTokenMap.put(item.getPayId(), item.getGooglePurchaseToken());
								purchaseItems.add(JSONManager.makePurchaseItem(item.getProductId(), item.getOrderId(), item.getProductType(), item.getPayId(), null,
										item.getUserPayload(), item.getPurchaseToken(), item.getTime(), false, "", "", item.getGooglePurchaseToken(), item.getIsTokenFinish()));
							}
						}

						if (!forceFinishOrderId.isEmpty())
							PPBillingUtil.forceFinishPurchase(forceFinishOrderId);

						// The callback receives the collected list, which is empty if every
						// returned item was already effected.
						JSONManager.invokeOnRetryPurchase(purchaseItems, callback);
						billingClient.endConnection();
					}
				});
			}
		});
	}
}
