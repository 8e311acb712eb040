;; Starts the console middleware: reads the settings file (resources/console/settings.edn unless a
;; path is given), creates the HTTP client and serves the jobs handlers under /api/jobs with Jetty.
(ns puppetlabs.pe-console-middleware.main
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]
            [compojure.core :refer [GET POST PUT context]]
            [puppetlabs.http.client.async :as http-async]
            [puppetlabs.pe-console-middleware.jobs.jobs :as jobs]
            [ring.adapter.jetty :refer [run-jetty]]
            [ring.middleware.cookies :refer [wrap-cookies]]
            [ring.middleware.keyword-params :refer [wrap-keyword-params]]
            [ring.middleware.params :refer [wrap-params]])
  (:gen-class))

(defn app
  [{:keys [orchestrator-url puppetdb-url]} client]
  ;; Middleware runs outermost first: wrap-cookies, wrap-params, then wrap-keyword-params, which
  ;; keywordizes the :params that wrap-params builds so routes can destructure query parameters by
  ;; name.
  (-> (context "/api/jobs" []
        ;; Absent query parameters arrive as nil and are passed on positionally.
        (GET "/" [order_by order limit offset type task source :as req]
          (jobs/get-jobs client orchestrator-url req order_by order limit offset type task source))
        (POST "/" req (jobs/create-job client orchestrator-url req))
        (POST "/stop" req (jobs/stop-job client orchestrator-url req))
        (GET "/:id" [id :as req] (jobs/get-job client orchestrator-url id req))
        (PUT "/:id" [id :as req] (jobs/update-job client orchestrator-url id req))
        (GET "/:id/nodes" [id :as req] (jobs/get-job-nodes client orchestrator-url id req))
        (GET "/:id/nodes.csv" [id :as req] (jobs/get-job-nodes-csv client orchestrator-url id req))
        ;; This route takes no request, so no caller token reaches the report lookup.
        (GET "/:id/nodes/:certname/report" [id certname]
          (jobs/get-job-node-report client puppetdb-url id certname))
        (GET "/:id/events" [id start :as req]
          (jobs/get-job-events client orchestrator-url req id start)))
      wrap-keyword-params
      wrap-params
      wrap-cookies))

(defn -main
  [& [settings-path]]
  ;; slurp reads either the given path or the classpath resource URL; the text is read as EDN data,
  ;; not evaluated.
  (let [settings (edn/read-string (slurp (or settings-path (io/resource "console/settings.edn"))))]
    ;; run-jetty blocks this thread while the server runs.
    (run-jetty (app settings (http-async/create-client {})) {:port (:port settings)})))
