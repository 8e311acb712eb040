;; Stand-in for the maker's ring-middleware library: only the member called here.
(ns puppetlabs.ring-middleware.core)

(defn wrap-add-referrer-policy
  "Adds a Referrer-Policy header with the given policy to every response of handler."
  [policy handler]
  (fn [request]
    (some-> (handler request)
            (assoc-in [:headers "Referrer-Policy"] policy))))
