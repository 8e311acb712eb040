;; The RBAC API user: the built-in superuser that the service acts as for its own lookups.
(ns puppetlabs.rbac.subject)

(def api-user-id #uuid "af94921f-bd76-4b58-b5ce-e17c029a2790")

(defn api-user
  []
  {:id api-user-id
   :login "api_user"
   :display_name "API User"
   :is_superuser true
   :role_ids []
   :inherited_role_ids []})
