// Stand-in for SoulPermission (com.qw.soul.permission): checks permissions with the host's permission check and asks
// for the missing ones on the current activity (the last one created or resumed; the request is made once it is
// resumed), through a headless fragment that receives the answer. Only a FragmentActivity can be asked on; on any
// other activity the missing permissions count as refused.
package com.qw.soul.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.bean.Permissions;
import com.qw.soul.permission.callbcak.CheckRequestPermissionsListener;

import java.util.ArrayList;
import java.util.List;

public class SoulPermission {

    private static SoulPermission instance;

    private final Application application;
    private final List<Request> waiting = new ArrayList<Request>();
    private Activity current;
    private boolean currentResumed;

    private SoulPermission(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                current = activity;
                currentResumed = false;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                current = activity;
                currentResumed = true;
                askWaiting();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == current) currentResumed = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == current) current = null;
            }
        });
    }

    public static synchronized SoulPermission getInstance() {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application to ask permissions in", e);
        }
        // one per application (a test host starts a new application for every test)
        if (instance == null || instance.application != app) {
            instance = new SoulPermission(app);
        }
        return instance;
    }

    public void checkAndRequestPermissions(Permissions permissions, CheckRequestPermissionsListener listener) {
        Request request = new Request(permissions.getPermissionsString(), listener);
        if (request.missing(application).length == 0) {
            listener.onAllPermissionOk(request.results(application));
            return;
        }
        waiting.add(request);
        if (current != null && currentResumed) askWaiting();
    }

    private void askWaiting() {
        while (!waiting.isEmpty()) {
            Request request = waiting.remove(0);
            // A request is only made on a FragmentActivity through a support fragment; on any
            // other activity the missing permissions are reported refused at once without asking
            // the user, unlike the library, which can also ask on a plain Activity.
            if (!(current instanceof FragmentActivity)) {
                request.answer(application);
                continue;
            }
            PermissionFragment fragment = new PermissionFragment();
            fragment.request = request;
            ((FragmentActivity) current).getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
            fragment.requestPermissions(request.missing(application), 1);
        }
    }

    private static class Request {
        final String[] names;
        final CheckRequestPermissionsListener listener;

        Request(String[] names, CheckRequestPermissionsListener listener) {
            this.names = names;
            this.listener = listener;
        }

        String[] missing(Context context) {
            List<String> out = new ArrayList<String>();
            for (String name : names) {
                if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) out.add(name);
            }
            return out.toArray(new String[0]);
        }

        Permission[] results(Context context) {
            Permission[] out = new Permission[names.length];
            for (int i = 0; i < names.length; i++) {
                out[i] = new Permission(names[i], ContextCompat.checkSelfPermission(context, names[i]));
            }
            return out;
        }

        void answer(Context context) {
            List<Permission> refused = new ArrayList<Permission>();
            for (Permission p : results(context)) if (!p.isGranted()) refused.add(p);
            if (refused.isEmpty()) {
                listener.onAllPermissionOk(results(context));
            } else {
                listener.onPermissionDenied(refused.toArray(new Permission[0]));
            }
        }
    }

    /** The headless fragment a request is made from; the answer goes back to the request's listener. */
    public static class PermissionFragment extends Fragment {
        Request request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            Context context = requireActivity().getApplicationContext();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (request != null) request.answer(context);
        }
    }
}
