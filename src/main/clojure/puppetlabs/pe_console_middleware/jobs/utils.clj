;; Attaches sort and pagination details to a job listing under :meta.
(ns puppetlabs.pe-console-middleware.jobs.utils)

(defn add-meta-data
  "Adds the pagination block and the sort order to data under :meta."
  [data sort pagination]
  (assoc data :meta (assoc pagination :sort sort)))
