/*
 * Bundles several unrelated callbacks into one class. kind says what first and second hold, each
 * constructor fixes all three, and each interface method casts the pair back to the types that
 * constructor stored. Only run(), onSuccess() and w() branch on kind; every other method assumes
 * the constructor that matches it was used. The roles cover forwarding load failures and ad
 * events, releasing JavaScript engines, storing offline pings and scheduling their sender,
 * Reed–Solomon error-correction encoding over a GaloisField with a growing cache of generator
 * polynomials, and a weakly keyed map from throwables to lists.
 */
package ads.runner;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.d8;
import com.google.android.gms.internal.ads.q0_2;
import com.google.android.gms.internal.ads.v0_2;
import com.google.android.gms.internal.ads.z5;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ads.core.AdClientService;
import ads.core.AdContainer;
import ads.core.AdEventDispatcher;
import ads.core.AdResponse;
import ads.core.AdapterHandle;
import ads.core.BackgroundTask;
import ads.core.BufferedPing;
import ads.core.ClientCall;
import ads.core.DatabaseFunction;
import ads.core.DispatchTask;
import ads.core.EventPayload;
import ads.core.FailureHandler;
import ads.core.FailureListener;
import ads.core.JsEngineError;
import ads.core.JsEngineHandle;
import ads.core.JsEngineReference;
import ads.core.LoadFailure;
import ads.core.LoadGate;
import ads.core.MediationCallbackProxy;
import ads.core.MessageListener;
import ads.core.OfflinePingStore;
import ads.core.ResultConsumer;
import ads.core.StatusListener;
import ads.core.TaskRunner;
import ads.core.ValidatorBridge;
import ads.core.WeakThrowableKey;
import ads.dynamic.ObjectHandle;
import ads.services.AdsGlobals;
import ads.support.AdsLog;
import ads.support.OfflinePingScheduler;
import codec.galois.GaloisField;
import codec.galois.GaloisPoly;

public final class ClientHolder implements StatusListener, com.google.android.gms.ads.mediation.b_2, BackgroundTask, d8, ClientCall, DatabaseFunction, FailureHandler, ResultConsumer
{
	// selects which of the merged behaviours this instance performs
	public final int kind;
	/**
	 * first and second carry kind-specific values; each constructor shows their types, and the
	 * methods cast them back without checks.
	 */
	public Object first;
	public Object second;
	
	public ClientHolder(String s, Map map)
	{
		this.kind = 10;
		this.first = s;
		this.second = map;
	}
	
	public ClientHolder(TaskRunner runner, Runnable runnable)
	{
		this.kind = 6;
		this.first = runner;
		this.second = runnable;
	}
	
	public ClientHolder(LoadFailure failure, Throwable th)
	{
		this.kind = 13;
		this.first = failure;
		this.second = th;
	}
	
	public ClientHolder(MediationCallbackProxy proxy, AdapterHandle adapter)
	{
		this.kind = 4;
		this.first = proxy;
		this.second = adapter;
	}
	
	public ClientHolder(Handler looper, AdContainer listener)
	{
		super();
		this.kind = 15;
		// The handler is kept only alongside a listener. A non-null listener with a null handler
		// throws NullPointerException here, and a null listener leaves both fields null, so
		// postTask does nothing.
		this.first = listener != null ? Objects.requireNonNull(looper) : null;
		this.second = listener;
	}
	
	public ClientHolder(Context context, PurchasesUpdatedListener listener)
	{
		this.kind = 0;
		this.first = context;
		// second is a PurchasesReceiver built around this holder and the listener, not the
		// listener itself.
		this.second = new PurchasesReceiver(this, listener);
	}
	
	public ClientHolder(String evenNums, MessageListener listener)
	{
		this.kind = 9;
		this.first = evenNums;
		this.second = listener;
	}
	
	public ClientHolder(com.google.android.gms.internal.ads.r_2 engineHolder, JsEngineReference engine)
	{
		this.kind = 2;
		// The order is reversed: second holds the r_2 and first the engine reference, which run()
		// case 2 relies on.
		this.second = engineHolder;
		this.first = engine;
	}
	
	public ClientHolder(q0_2 callback, JsEngineHandle engineHandle)
	{
		this.kind = 3;
		this.first = callback;
		this.second = engineHandle;
	}
	
	public ClientHolder(GaloisField geneticField)
	{
		this.kind = 16;
		this.first = geneticField;
		// The cache starts with the constant polynomial 1, the degree-0 generator, so
		// getGeneratorPoly always has a last entry to extend.
		List<GaloisPoly> list = new ArrayList<GaloisPoly>();
		second = list;
		list.add(new GaloisPoly(geneticField, new int[]{1}));
	}
	
	public ClientHolder(LoadGate gate, d8 next)
	{
		this.kind = 7;
		this.second = gate;
		this.first = next;
	}
	
	public ClientHolder(int kind)
	{
		this.kind = kind;
		// Kind 14 gets a map with concurrency level 10 and a ReferenceQueue for
		// getSuppressedExceptions; every other kind gets a plain ConcurrentHashMap and an
		// AtomicInteger starting at 0.
		if (kind != 14)
		{
			this.first = new ConcurrentHashMap<>();
			this.second = new AtomicInteger(0);
			return;
		}
		this.first = new ConcurrentHashMap<>(16, 0.75F, 10);
		this.second = new ReferenceQueue<>();
	}
	
	public ClientHolder(Context context, String key)
	{
		this.kind = 5;
		this.first = context;
		this.second = key;
	}
	
	public ClientHolder(ValidatorBridge bridge, Map params)
	{
		this.kind = 8;
		this.first = bridge;
		this.second = params;
	}
	
	public ClientHolder(OfflinePingStore store, BufferedPing ping)
	{
		this.kind = 11;
		this.first = store;
		this.second = ping;
	}
	
	public ClientHolder(AdEventDispatcher dispatcher, com.google.android.gms.internal.ads.h_2 event)
	{
		this.kind = 12;
		this.first = dispatcher;
		this.second = event;
	}
	
	@Override
	public void accept(Object o)
	{
		// Used with the LoadFailure constructor: the consumed object must be a FailureListener,
		// which receives the failure's source as z5, its details and the throwable.
		LoadFailure failure = (LoadFailure) this.first;
		Throwable th = (Throwable) this.second;
		((FailureListener) o).onLoadError((z5) failure.source, failure.details, th);
	}
	
	@Override
	public final void run()
	{
		switch (this.kind)
		{
			case 2:
				// Holds the r_2's lock while h is set to 1 and the engine is marked destroyable;
				// returning inside the block releases the lock.
				synchronized (((com.google.android.gms.internal.ads.r_2) this.second).a)
				{
					((com.google.android.gms.internal.ads.r_2) this.second).h = 1;
					AdsLog.debug("Failed loading new engine. Marking new engine destroyable.");
					((JsEngineReference) this.first).markDestroyable();
					return;
				}
			// Reports a JsEngineError to the q0_2 through b before disposing of the engine handle.
			case 3:
				((q0_2) this.first).b(new JsEngineError("Unable to obtain a JavascriptEngine."));
				((JsEngineHandle) this.second).dispose();
				return;
			default:
				// The default branch expects the dispatcher and event pair from kind 12 and hands
				// the event to the dispatcher's listener.
				AdEventDispatcher dispatcher = (AdEventDispatcher) this.first;
				com.google.android.gms.internal.ads.h_2 event = (com.google.android.gms.internal.ads.h_2) this.second;
				dispatcher.listener.deliver(event);
				return;
		}
	}
	
	@Override
	public final void onSuccess(Object result)
	{
		switch (this.kind)
		{
			case 7:
			{
				AdResponse response = (AdResponse) result;
				// The gate is finished before the next callback runs, both here on success and in
				// w on failure, so the downstream d8 always sees the gate already finished.
				LoadGate.finish((LoadGate) this.second);
				((d8) this.first).onSuccess(response);
				break;
			}
			// Kind 9 passes the stored string and MessageListener to f on the resulting v0_2.
			case 9:
			{
				((v0_2) result).f((String) this.first, (MessageListener) this.second);
				break;
			}
			default:
			{
				// Any other kind, normally 10, calls D on the resulting v0_2 with the stored
				// string and map.
				Map map = (Map) this.second;
				v0_2 webView = (v0_2) result;
				webView.D((String) this.first, map);
				break;
			}
		}
	}
	
	@Override
	public void onFailure(String message)
	{
		// Used with the MediationCallbackProxy constructor; a RemoteException is logged with an
		// empty message and not rethrown.
		try
		{
			((MediationCallbackProxy) this.first).onAdFailed(message);
		}
		catch (RemoteException e)
		{
			AdsLog.warning("", e);
		}
	}
	
	@Override
	public final void w(Throwable result)
	{
		// Only kind 7 forwards a failure; every other kind ignores it.
		if (this.kind == 7)
		{
			LoadGate.finish((LoadGate) this.second);
			((d8) this.first).w(result);
			return;
		}
		
	}
	
	/**
	 * Stores a buffered offline ping and schedules the offline ping sender.
	 * @param o the writable database
	 * @return always null
	 */
	@Override
	public final Object apply(Object o)
	{
		OfflinePingStore httpTask = (OfflinePingStore) this.first;
		BufferedPing dbModel = (BufferedPing) this.second;
		SQLiteDatabase db = (SQLiteDatabase) o;
		ContentValues cV = new ContentValues();
		cV.put("timestamp", Long.valueOf(dbModel.timestamp));
		cV.put("gws_query_id", (String) dbModel.queryId);
		cV.put("url", (String) dbModel.url);
		// event_state is stored one lower than the in-memory value, so an eventState of 3 is
		// written as 2.
		cV.put("event_state", Integer.valueOf(dbModel.eventState - 1));
		db.insert("offline_buffered_pings", null, cV);
		
		com.google.android.gms.ads.internal.util.h_2 util = AdsGlobals.instance.util;
		Context context = httpTask.context;
		// The scheduler comes from the static u on the util class; when it is null, the row stays
		// stored but no sender is scheduled, and a RemoteException from scheduling is only logged.
		OfflinePingScheduler scheduler = com.google.android.gms.ads.internal.util.h_2.u(context);
		if(scheduler != null)
		{
			try
			{
				scheduler.scheduleOfflinePingSender(new ObjectHandle<>(httpTask.context));
			}
			catch (RemoteException e)
			{
				AdsLog.error("Failed to schedule offline ping sender.", e);
			}
		}
		return null;
	}
	
	@Override
	public final void onHtmlLoaded(boolean loaded)
	{
		ValidatorBridge bridge = (ValidatorBridge) this.first;
		// The message is sent whether loaded is true or false, echoing the id from params.
		Map<String, String> params = (Map<String, String>) this.second;
		HashMap message = new HashMap();
		message.put("messageType", "validatorHtmlLoaded");
		message.put("id", params.get("id"));
		bridge.messenger.send("sendMessageToNativeJs", message);
	}
	
	/**
	 * Returns the generator of the given degree: the product of (x + alpha^(i + generatorBase))
	 * for i from 0 to degree - 1, with alpha^k read from expTable[k]. Missing degrees are built
	 * from the last cached entry and appended, so each degree is computed once. Coefficients run
	 * from the highest degree down, so degree 2 with base 0 gives [1, e0 ^ e1, e0·e1], where eN is
	 * expTable[N].
	 */
	public GaloisPoly getGeneratorPoly(int degree)
	{
		List<GaloisPoly> generators = (List<GaloisPoly>) this.second;
		if (degree >= generators.size())
		{
			GaloisPoly last = generators.get(generators.size() - 1);
			for (int size = generators.size(); size <= degree; size++)
			{
				GaloisField field = (GaloisField) this.first;
				// The new root for position size is expTable[size - 1 + generatorBase]; that index
				// must stay within expTable.
				GaloisPoly factor = new GaloisPoly(field, new int[]{1, field.expTable[size - 1 + field.generatorBase]});
				if (!last.field.equals(field))
				{
					throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
				}
				// multiply the previous generator by (x + alpha^(size - 1 + base))
				if (!last.isZero() && !factor.isZero())
				{
					int[] lastCoefficients = last.coefficients;
					int lastLength = lastCoefficients.length;
					int[] factorCoefficients = factor.coefficients;
					int factorLength = factorCoefficients.length;
					int[] product = new int[lastLength + factorLength - 1];
					for (int i = 0; i < lastLength; i++)
					{
						int coefficient = lastCoefficients[i];
						for (int j = 0; j < factorLength; j++)
						{
							int index = i + j;
							int previous = product[index];
							// Addition in this binary field is XOR, so each product coefficient
							// accumulates the field products with ^.
							product[index] = last.field.multiply(coefficient, factorCoefficients[j]) ^ previous;
						}
					}
					GaloisField productField = last.field;
					last = new GaloisPoly(productField, product);
				}
				else
				{
					// A zero factor collapses the result to the field's zero polynomial.
					last = last.field.zero;
				}
				generators.add(last);
			}
		}
		return generators.get(degree);
	}
	
	/**
	 * Overwrites the last errorCorrectionBytes entries of data with check symbols computed from
	 * the entries before them; requires 0 < errorCorrectionBytes < data.length.
	 */
	public void appendErrorCorrection(int[] data, int errorCorrectionBytes)
	{
		if(errorCorrectionBytes == 0)
		{
			throw new IllegalArgumentException("No error correction bytes");
		}
		else
		{
			int dataBytes = data.length - errorCorrectionBytes;
			if(dataBytes <= 0)
			{
				throw new IllegalArgumentException("No data bytes provided");
			}
			else
			{
				GaloisPoly genGF = this.getGeneratorPoly(errorCorrectionBytes);
				int[] dataCoefficients = new int[dataBytes];
				System.arraycopy(data, 0, dataCoefficients, 0, dataBytes);
				GaloisPoly poly = new GaloisPoly((GaloisField) this.first, dataCoefficients);
				// Shifting the data up by errorCorrectionBytes degrees leaves room for the check
				// symbols, which are the remainder of dividing this polynomial by the generator.
				poly = poly.multiplyByMonomial(errorCorrectionBytes, 1);
				
				// polynomial long division by the generator; the remainder holds the check bytes
				if (!poly.field.equals(genGF.field))
				{
					throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
				}
				if (genGF.isZero())
				{
					throw new IllegalArgumentException("Divide by 0");
				}
				GaloisPoly quotient = poly.field.zero;
				int leadingTerm = genGF.getCoefficient(genGF.getDegree());
				GaloisField divisionField = poly.field;
				if (leadingTerm == 0)
				{
					throw new ArithmeticException();
				}
				// alpha^(size - 1) is 1, so expTable[size - 1 - log(lead)] is the inverse of the
				// leading term; the generators built above are monic, so this inverse is 1 here.
				int inverseLeadingTerm = divisionField.expTable[divisionField.size - divisionField.logTable[leadingTerm] - 1];
				GaloisPoly remainder;
				GaloisPoly term;
				// Each step subtracts scale·x^degreeDifference times the generator, cancelling the
				// current leading term, until the remainder's degree falls below the generator's
				// or the remainder is zero.
				for (remainder = poly; remainder.getDegree() >= genGF.getDegree() && !remainder.isZero(); remainder = remainder.addOrSubtract(term))
				{
					int degreeDifference = remainder.getDegree() - genGF.getDegree();
					int scale = poly.field.multiply(remainder.getCoefficient(remainder.getDegree()), inverseLeadingTerm);
					term = genGF.multiplyByMonomial(degreeDifference, scale);
					GaloisField monomialField = poly.field;
					if (degreeDifference < 0)
					{
						throw new IllegalArgumentException();
					}
					GaloisPoly monomial;
					if (scale == 0)
					{
						monomial = monomialField.zero;
					}
					else
					{
						int[] monomialCoefficients = new int[degreeDifference + 1];
						monomialCoefficients[0] = scale;
						monomial = new GaloisPoly(monomialField, monomialCoefficients);
					}
					quotient = quotient.addOrSubtract(monomial);
				}
				
				int[] remainderCoefficients = remainder.coefficients;
				// A remainder shorter than errorCorrectionBytes is right-aligned with leading
				// zeros; for example, 4 check slots and a 3-term remainder give one 0 followed by
				// the three terms.
				int padding = errorCorrectionBytes - remainderCoefficients.length;
				
				for(int i = 0; i < padding; ++i)
				{
					data[dataBytes + i] = 0;
				}
				
				System.arraycopy(remainderCoefficients, 0, data, dataBytes + padding, remainderCoefficients.length);
			}
		}
	}
	
	@Override
	public void attachToClient(AdClientService client)
	{
		Context context = (Context) this.first;
		String key = (String) this.second;
		// Used with the Context and key constructor: the client is initialized with a handle to
		// the context, the stored key and the context's package name.
		client.initialize(new ObjectHandle<>(context), key, context.getPackageName());
	}
	
	/**
	 * Looks up the list kept for the given throwable, first dropping entries whose throwables were collected.
	 * @param proxy the throwable to look up
	 * @param isDebugMethod whether to create and store an empty list when none exists yet
	 * @return the stored list, or null when none exists and none is created
	 */
	public List<Throwable> getSuppressedExceptions(Throwable proxy, boolean isDebugMethod)
	{
		ReferenceQueue<Throwable> referenceQueue = (ReferenceQueue<Throwable>) this.second;
		ConcurrentHashMap<WeakThrowableKey, List<Throwable>> concurrentHashMap = (ConcurrentHashMap<WeakThrowableKey, List<Throwable>>) this.first;
		Reference<? extends Throwable> reference;
		// Entries whose throwables have been collected are purged first, since their stored keys
		// come back through the queue.
		while ((reference = referenceQueue.poll()) != null)
		{
			concurrentHashMap.remove(reference);
		}
		
		// The lookup key gets no queue; only keys actually stored below are registered with
		// referenceQueue.
		WeakThrowableKey key = new WeakThrowableKey(proxy, (ReferenceQueue<Throwable>) null);
		List<Throwable> collection = concurrentHashMap.get(key);
		if (isDebugMethod)
		{
			if (collection != null)
			{
				return collection;
			}
			
			Vector<Throwable> vector = new Vector<>(2);
			WeakThrowableKey storedKey = new WeakThrowableKey(proxy, referenceQueue);
			// putIfAbsent settles races: if another thread stored a list first, that list is
			// returned and the new Vector is dropped.
			collection = concurrentHashMap.putIfAbsent(storedKey, (List<Throwable>) vector);
			return (List<Throwable>) (collection == null ? vector : collection);
		}
		else
		{
			return collection;
		}
	}
	
	public void postTask(EventPayload fetchExecutorTask)
	{
		AdContainer listener = (AdContainer) this.second;
		// Without a listener the payload is dropped; otherwise a DispatchTask built from this
		// holder, the payload and the value 1 is posted to the handler.
		if (listener != null)
		{
			((Handler) this.first).post(new DispatchTask(this, fetchExecutorTask, 1));
		}
		
	}
	
}
