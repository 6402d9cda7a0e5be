/*
 * Sends a request as an asynchronous API call. `wx.b` wraps the request `d` and, when run against
 * a client, first prepares it with the static `b(wv)` and then hands it to the client with a
 * callback that completes the call. `b(wv)` fills the empty arrays `h.k` and `h.r` from `i` and
 * `j` and stores `go.a(h)` in `request.b`. If that preparation throws a `RuntimeException`, the
 * call is completed with status code 10 and the request is never passed to the client.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.Status;

public class wx extends com.google.android.gms.common.api.n<com.google.android.gms.common.api.a.a.b> implements wu {
    /**
     * Base callback in which all five methods throw `UnsupportedOperationException`, so a subclass
     * overrides only the calls it expects and any other call fails loudly.
     */
    static class a extends xa.a {
        @Override
        public void a(Status status) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void a(Status status, long j) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void b(Status status) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void b(Status status, long j) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void c(Status status) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * One pending call, holding the request to send in `d` and completing with a plain `Status`.
     */
    static final class b extends f.a {
        private final wv d;

        b(wv request, com.google.android.gms.common.api.c googleAPIClient) {
            super(wt.c, googleAPIClient);
            this.d = request;
        }

        protected void a(wy client) {
            // Overrides only the single-argument `a(Status)`, which completes this call with the
            // status the client reports.
            com.google.android.gms.b.wx.a callBack = new com.google.android.gms.b.wx.a() {
                @Override
                public void a(Status status) {
                    wx.b.this.a((com.google.android.gms.common.api.g) status);
                }
            };
            // Preparation runs before the client is given the request, so a failing producer stops
            // the send here.
            try {
                wx.b(this.d);
            } catch (RuntimeException e) {
                Log.e("ClearcutLoggerApiImpl", "derived ClearcutLogger.MessageProducer ", e);
                // Completes the call with status code 10 and returns, so `client.a` is never
                // reached for a request that could not be prepared.
                a(new Status(10, "MessageProducer"));
                return;
            }
            client.a(callBack, this.d);
        }

        @Override
        protected void b(com.google.android.gms.common.api.a.c client) {
            // Casts to `wy`, so the client passed in must be of that type.
            a((wy) client);
        }

        @Override
        protected com.google.android.gms.common.api.g c(Status status) {
            // The failure result is the given status itself, returned unchanged through `d`.
            return d(status);
        }

        protected Status d(Status status) {
            return status;
        }
    }

    wx(Context context) {
        super(context, wt.c, null, new xh());
    }

    public static wu a(Context context) {
        return new wx(context);
    }

    /**
     * Each array is filled only when its producer is set and the array is still empty. For
     * example, a `k` with three entries keeps them and `i.a()` is not called. `request.b` is
     * always recomputed from `h` last, after both fills.
     */
    static void b(wv request) {
        if (request.i != null && request.h.k.length == 0) {
            request.h.k = request.i.a();
        }
        if (request.j != null && request.h.r.length == 0) {
            request.h.r = request.j.a();
        }
        request.b = go.a(request.h);
    }

    @Override
    public com.google.android.gms.common.api.d<Status> a(wv request) {
        // Builds the call with the client from `d()` and submits it through the inherited
        // `b(...)`, returning the pending result.
        return b(new b(request, d()));
    }
}
